/*
 * Seeds the users collection of the ns.mongoDB database with two documents through its own client:
 * ann with one emailActivityList entry, and bob with none. It then prints what MongoUtil's
 * connection, existence, count and listing calls return. It needs a server listening at
 * ns.mongoHost and ns.mongoPort.
 */
package com.brasario.utils;

import com.brasario.pageobject.core.TestEnvironment;
import com.mongodb.BasicDBObject;
import com.mongodb.MongoClient;
import com.mongodb.ServerAddress;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Example: puts two users into ns.mongoDB and prints what MongoUtil's checks return. */
public class MongoUtilExample {

	public static void main(String[] args) throws Exception {
		TestEnvironment env = TestEnvironment.get();
		ServerAddress address = new ServerAddress(env.getProperty("ns.mongoHost"), Integer.parseInt(env.getProperty("ns.mongoPort")));
		// Neither document carries an _id, so each run inserts another ann and bob rather than
		// replacing them.
		new MongoClient(address).getDB(env.getProperty("ns.mongoDB")).getCollection("users").insert(
				new BasicDBObject("name", "ann").append("emailActivityList", List.of("welcome")), new BasicDBObject("name", "bob"));
		MongoUtil mongoUtil = new MongoUtil();
		HashMap<String, String> ann = new HashMap<>(Map.of("name", "ann"));
		System.out.println("connected: " + mongoUtil.createConnection() + ", " + mongoUtil.createConnection(address));
		System.out.println("collection: " + mongoUtil.checkIfCollectionExist("users"));
		System.out.println("ann: " + mongoUtil.checkIfDocExists("users", ann));
		// Each String[] is read as field, operator and value, so this asks for a user whose name
		// is not ann, which bob satisfies.
		System.out.println("not ann: " + mongoUtil.checkIfDocExists("users", new HashMap<>(),
				new ArrayList<>(List.<String[]>of(new String[] {"name", "$ne", "ann"}))));
		System.out.println("count: " + mongoUtil.getDocCount("users", ann));
		System.out.println("dbNames: " + mongoUtil.dbNames());
		System.out.println("collections: " + mongoUtil.allCollectionsinDB(env.getProperty("ns.mongoDB")));
		System.exit(0);
	}
}
