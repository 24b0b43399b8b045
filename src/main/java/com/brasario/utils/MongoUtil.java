/*
 * Queries a MongoDB server for test checks: whether a collection exists, whether documents
 * matching field equalities (and optional operator conditions) exist, how many match, and which
 * database and collection names are present. Host, port, database and credentials are read once
 * from TestEnvironment properties into static fields when the class loads. Each lookup method
 * opens a fresh connection through createConnection(), directly or via checkIfCollectionExist,
 * which sets the shared db field that the queries then read. Results are also printed to standard
 * output.
 */
package com.brasario.utils;

import com.brasario.pageobject.core.TestEnvironment;
import com.mongodb.BasicDBObject;
import com.mongodb.DB;
import com.mongodb.DBCollection;
import com.mongodb.DBCursor;
import com.mongodb.MongoClient;
import com.mongodb.ServerAddress;

import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

public class MongoUtil {
	
	protected DB db = null;
	MongoClient mongoClient = null;
	boolean collExists = false;

	private static String MONGO_HOST = TestEnvironment.get().getProperty("ns.mongoHost");
	/**
	 * Parsed during class initialisation, so a missing or non-numeric port property makes loading
	 * the class fail rather than a later call.
	 */
	private static int MONGO_PORT = Integer.valueOf(TestEnvironment.get().getProperty("ns.mongoPort"));
	private static String MONGO_DB = TestEnvironment.get().getProperty("ns.mongoDB");
	
	private static String MONGO_USERNAME = TestEnvironment.get().getProperty("ns.mongoUsername");
	private static String MONGO_PWD = TestEnvironment.get().getProperty("ns.mongoPwd");


	/**
	 * Closes any earlier client so each instance holds one open client; db is assigned even when
	 * authentication fails, and the returned flag is the only sign of that.
	 */
	public boolean createConnection() throws NumberFormatException, UnknownHostException {
			
			if (mongoClient != null) {
				mongoClient.close();
			}
			mongoClient = new MongoClient(MONGO_HOST, MONGO_PORT);
			db = mongoClient.getDB(MONGO_DB);
			return db.authenticate(MONGO_USERNAME,
			 MONGO_PWD.toCharArray());
	}

	/**
	 * Same steps as the no-argument overload, but with a caller-supplied server address; the
	 * database name and credentials still come from the properties.
	 */
	public boolean createConnection(ServerAddress sa) throws UnknownHostException {
			if (mongoClient != null) {
				mongoClient.close();
			}
			mongoClient = new MongoClient(sa);
			db = mongoClient.getDB(MONGO_DB);
			
			boolean isAuth = db.authenticate(MONGO_USERNAME,
					MONGO_PWD.toCharArray());
			System.out.println("Authentication result : " + isAuth);
			
			return isAuth;
	}
	
	public boolean checkIfCollectionExist(String collection) throws NumberFormatException, UnknownHostException {
		
		// Every check opens a new client and replaces db; if authentication fails, collExists
		// is false.
		collExists = createConnection() && db.collectionExists(collection);

		if (collExists) {
			System.out.println(collection + " collection exists? "
					+ collExists);
			return true;
		} else {
			System.out.println("Collection "+collection+" Does not exist in this db!!!");
			return false;
		}

	}
	
    public boolean checkIfDocExists(String collection, HashMap<String, String> records) throws NumberFormatException, UnknownHostException {

			if (checkIfCollectionExist(collection)) {

				DBCollection dbColl = db.getCollection(collection);

				// Besides the given equalities, a match must have emailActivityList as an array of
				// exactly one element; records {email: x} matches only documents with that email
				// and a one-entry list.
				BasicDBObject query = new BasicDBObject(records)
						.append("emailActivityList", new BasicDBObject("$size", 1));
				System.out.println("being queried for : " + query);
				DBCursor cursor = dbColl.find(query);

				// A zero count returns false; otherwise every match is printed and the method
				// returns true.
				if (cursor.count() == 0) {
					System.out.println("Document does not exist with the given record key and value.");
					return false;
				} else {
					try {
						while (cursor.hasNext()) {
							System.out.println("record values--->" + cursor.next());
						}
					} finally {
						cursor.close();
					}
				}
			} else {
				System.out.println("Collection "+collection+" Does not exist in this db!!!");
				return false;
			}

			
			return true;
	}
	
	
    public boolean checkIfDocExists(String collection, HashMap<String, String> records, ArrayList<String[]> operatorFields) throws NumberFormatException, UnknownHostException {

	if (checkIfCollectionExist(collection)) {

		DBCollection dbColl = db.getCollection(collection);

		BasicDBObject query = new BasicDBObject(records);
		
		// each entry is {field, operator, value}
		for (String[] operatorField : operatorFields) {
			// An entry {"age", "$gt", "5"} adds age: {$gt: "5"} with the value kept as a String; a
			// field repeated here replaces the earlier condition or equality, since append puts
			// into a map.
			query.append(operatorField[0], new BasicDBObject(operatorField[1], operatorField[2]));
		}
		System.out.println("being queried for : " + query);
		DBCursor cursor = dbColl.find(query);

		if (cursor.count() == 0) {
			System.out.println("Document does not exist with the given record key and value.");
			return false;
		} else {
			try {
				while (cursor.hasNext()) {
					System.out.println("record values--->" + cursor.next());
				}
			} finally {
				cursor.close();
			}
		}
	} else {
		System.out.println("Collection "+collection+" Does not exist in this db!!!");
		return false;
	}

	
	return true;
}
    
    public int getDocCount(String collection, HashMap<String, String> records) throws NumberFormatException, UnknownHostException {
    	
    	if (checkIfCollectionExist(collection)) {

    		DBCollection dbColl = db.getCollection(collection);

    		BasicDBObject query = new BasicDBObject(records);
    				
    		System.out.println("being queried for : " + query);
    		DBCursor cursor = dbColl.find(query);

    		// Returns 0 both for no matching documents and, in the other branch, for a missing
    		// collection or failed authentication.
    		return cursor.count();
    	} else {
    		System.out.println("Collection does not exist!!...so returning record count 0");
    		return 0;
    	}
    	
    	
    }
    
    
    /**
     * Returns null rather than an empty list when authentication fails.
     */
    public List<String> dbNames() throws NumberFormatException, UnknownHostException {
		if (createConnection()) {
    		return mongoClient.getDatabaseNames();
    	}
    	return null;
    } 
    
    
    public Set<String> allCollectionsinDB (String DBName) throws NumberFormatException, UnknownHostException {
    	if (createConnection()) {
    		// DBName may differ from the configured database, though authentication is done only
    		// against the configured one.
    		return mongoClient.getDB(DBName).getCollectionNames();
    	}
    	return null;
    }


}
