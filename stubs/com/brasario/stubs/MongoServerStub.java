/*
 * Serves mongo-java-server's in-memory backend and answers the saslStart and saslContinue exchange
 * for the one user named by ns.mongoUsername, with keys derived from the password given to start.
 */
package com.brasario.stubs;

import static java.nio.charset.StandardCharsets.UTF_8;

import com.brasario.pageobject.core.TestEnvironment;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;
import de.bwaldvogel.mongo.bson.BinData;
import de.bwaldvogel.mongo.bson.Document;
import io.netty.channel.Channel;

import java.security.MessageDigest;
import java.util.Base64;
import java.util.HexFormat;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Mac;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for a MongoDB server: mongo-java-server's in-memory backend, plus the 2.x driver's
 * SCRAM-SHA-1 login (RFC 5802) for one user.
 */
public class MongoServerStub extends MemoryBackend {

	private final byte[] salt = UUID.randomUUID().toString().getBytes(UTF_8);
	private final byte[] clientKey;
	private final byte[] serverKey;
	// each connection's SCRAM auth message; empty once it is verified
	private final Map<Channel, String> logins = new ConcurrentHashMap<>();

	public MongoServerStub(String username, String password) throws Exception {
		byte[] hash = MessageDigest.getInstance("MD5").digest((username + ":mongo:" + password).getBytes(UTF_8));
		byte[] saltedPassword = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1")
				.generateSecret(new PBEKeySpec(HexFormat.of().formatHex(hash).toCharArray(), salt, 4096, 160)).getEncoded();
		clientKey = hmac(saltedPassword, "Client Key");
		serverKey = hmac(saltedPassword, "Server Key");
	}

	@Override
	public Document handleCommand(Channel channel, String database, String command, Document query) {
		// Commands other than sasl reach the backend whether or not the channel has logged in,
		// unlike a MongoDB server with access control, which rejects them before authentication.
		if (!command.startsWith("sasl")) {
			return super.handleCommand(channel, database, command, query);
		}
		try {
			String message = new String(((BinData) query.get("payload")).getData(), UTF_8);
			String authMessage = logins.remove(channel);
			if (command.equals("saslStart")) {
				String nonce = "r=" + message.substring(message.indexOf(",r=") + 3) + UUID.randomUUID();
				String serverFirst = nonce + ",s=" + Base64.getEncoder().encodeToString(salt) + ",i=4096";
				logins.put(channel, message.substring(3) + "," + serverFirst + ",c=biws," + nonce);
				return reply(false, serverFirst);
			} else if ("".equals(authMessage)) {
				return reply(true, "");
			} else if (authMessage != null) {
				byte[] proof = hmac(MessageDigest.getInstance("SHA-1").digest(clientKey), authMessage);
				for (int i = 0; i < proof.length; i++) {
					proof[i] ^= clientKey[i];
				}
				if (message.endsWith(",p=" + Base64.getEncoder().encodeToString(proof))) {
					logins.put(channel, "");
					return reply(false, "v=" + Base64.getEncoder().encodeToString(hmac(serverKey, authMessage)));
				}
			}
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
		return new Document("ok", 0).append("code", 18).append("errmsg", "Authentication failed.");
	}

	private static Document reply(boolean done, String payload) {
		return new Document("conversationId", 1).append("done", done).append("payload", new BinData(payload.getBytes(UTF_8))).append("ok", 1);
	}

	private static byte[] hmac(byte[] key, String message) throws Exception {
		Mac mac = Mac.getInstance("HmacSHA1");
		mac.init(new SecretKeySpec(key, "HmacSHA1"));
		return mac.doFinal(message.getBytes(UTF_8));
	}

	public static MongoServer start(String password) throws Exception {
		TestEnvironment env = TestEnvironment.get();
		MongoServer server = new MongoServer(new MongoServerStub(env.getProperty("ns.mongoUsername"), password));
		server.bind(env.getProperty("ns.mongoHost"), Integer.parseInt(env.getProperty("ns.mongoPort")));
		return server;
	}

	public static void main(String[] args) throws Exception {
		start(TestEnvironment.get().getProperty("ns.mongoPwd"));
		System.out.println("MongoDB stand-in listening");
		Thread.currentThread().join();
	}
}
