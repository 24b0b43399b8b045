/*
 * Tests MongoUtil against a fresh in-memory server for each test, bound at the configured host and
 * port and logging in with ns.mongoPwd. Setup seeds three users in the ns.mongoDB database: ann
 * and bob with status new, cid with status old, and ann and cid with one emailActivityList entry
 * against bob's two. It also puts one empty document into collection orders of database other. The
 * server is shut down after every test.
 */
package com.brasario.utils;

import static org.junit.Assert.*;

import com.brasario.pageobject.core.TestEnvironment;
import com.brasario.stubs.MongoServerStub;
import com.mongodb.BasicDBObject;
import com.mongodb.MongoClient;
import com.mongodb.ServerAddress;

import de.bwaldvogel.mongo.MongoServer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class MongoUtilTest {

	static final String DB_NAME = TestEnvironment.get().getProperty("ns.mongoDB");
	MongoServer server;
	/**
	 * JUnit 4 builds a new test instance per method, so every test starts with an unconnected
	 * MongoUtil.
	 */
	MongoUtil mongoUtil = new MongoUtil();

	@Before
	public void start() throws Exception {
		server = MongoServerStub.start(TestEnvironment.get().getProperty("ns.mongoPwd"));
		MongoClient client = new MongoClient(new ServerAddress(server.getLocalAddress()));
		client.getDB(DB_NAME).getCollection("users").insert(user("ann", "new", 1), user("bob", "new", 2), user("cid", "old", 1));
		client.getDB("other").getCollection("orders").insert(new BasicDBObject());
		client.close();
	}

	@After
	public void stop() {
		server.shutdownNow();
	}

	static BasicDBObject user(String name, String status, int emails) {
		// new int[emails] holds that many zeros, so only the list length differs; user("bob",
		// "new", 2) stores [0, 0].
		return new BasicDBObject("name", name).append("status", status).append("emailActivityList", new int[emails]);
	}

	@Test
	public void createConnectionAtAddress() throws Exception {
		assertTrue(mongoUtil.createConnection(new ServerAddress(server.getLocalAddress())));
		assertTrue(mongoUtil.db.collectionExists("users"));
	}

	@Test
	public void checkIfCollectionExistIsFalseAfterAFailedLogin() throws Exception {
		assertTrue(mongoUtil.checkIfCollectionExist("users"));
		// The first server must be shut down so the second can bind the same port. The second
		// derives its keys from "another", so a login with ns.mongoPwd fails against it.
		stop();
		server = MongoServerStub.start("another");
		assertFalse(mongoUtil.createConnection());
		assertFalse(mongoUtil.checkIfCollectionExist("users"));
		assertNull(mongoUtil.dbNames());
	}

	@Test
	public void checkIfDocExistsWantsOneEmailActivity() throws Exception {
		assertTrue(mongoUtil.checkIfDocExists("users", new HashMap<>(Map.of("name", "ann"))));
		// ann has one emailActivityList entry and bob has two, and only ann is expected to match.
		assertFalse(mongoUtil.checkIfDocExists("users", new HashMap<>(Map.of("name", "bob"))));
		assertFalse(mongoUtil.checkIfDocExists("nothing", new HashMap<>()));
	}

	@Test
	public void checkIfDocExistsAppliesEachOperator() throws Exception {
		ArrayList<String[]> operators = new ArrayList<>(List.of(new String[] {"name", "$regex", "^b"}, new String[] {"status", "$ne", "old"}));
		// ^b matches only bob, whose status new passes $ne old, so this is true.
		assertTrue(mongoUtil.checkIfDocExists("users", new HashMap<>(), operators));
		operators.set(0, new String[] {"name", "$regex", "^c"});
		// ^c matches only cid, whose status old fails $ne, so the operators must all hold on one
		// document.
		assertFalse(mongoUtil.checkIfDocExists("users", new HashMap<>(), operators));
	}

	@Test
	public void getDocCount() throws Exception {
		assertEquals(2, mongoUtil.getDocCount("users", new HashMap<>(Map.of("status", "new"))));
		// An unknown collection counts 0 rather than failing.
		assertEquals(0, mongoUtil.getDocCount("nothing", new HashMap<>()));
	}

	@Test
	public void dbNamesAndCollectionsOfTheNamedDatabase() throws Exception {
		assertTrue(mongoUtil.dbNames().contains(DB_NAME));
		MongoClient first = mongoUtil.mongoClient;
		assertEquals(List.of("orders"), new ArrayList<>(mongoUtil.allCollectionsinDB("other")));
		// The client held before allCollectionsinDB is expected to be closed by it, so that client
		// then throws IllegalStateException.
		assertThrows(IllegalStateException.class, first::getDatabaseNames);
	}
}
