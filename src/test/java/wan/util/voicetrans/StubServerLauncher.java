package wan.util.voicetrans;

import java.io.IOException;
import java.net.Socket;

// Starts the stand-in server of stubs/ when nothing listens on its ports, stopped when this JVM exits.
final class StubServerLauncher {

	static void ensureRunning(String settingsPath) throws Exception {
		if(listening()) return;
		Process server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/StubServer.java",
				"target/stub-keystore.p12", System.getProperty("javax.net.ssl.trustStorePassword"),
				settingsPath, "stubs/glossary.properties").inheritIO().start();
		Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
		for(int i = 0; i < 300 && !listening(); i++) {
			if(!server.isAlive()) throw new IOException("the stand-in server did not start");
			Thread.sleep(100);
		}
	}

	static boolean listening() {
		try(Socket socket = new Socket("127.0.0.1", 443)) {
			return true;
		} catch(IOException e) {
			return false;
		}
	}
}
