/*
 * Registers an account with a server and then reports this computer to it. setAndCheckSettings
 * posts the account ID and serial key, and only on an "OK" answer writes them with the server URL
 * to a properties file in the working directory. service reads that file back, or opens the setup
 * window when it is missing, and posts the same values plus host, OS and user once a minute. Both
 * go through post, which reads only the first answer line, so the server's whole verdict must fit
 * on it.
 */
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

/**
 * The agent: checks the account settings with the server and keeps them in one properties file
 * in the working directory, then reports this computer to that server once a minute.
 */
public class MacSysAidAgent {
	static final String SETTINGS_FILE = "agent.properties";
	/**
	 * Milliseconds, as Thread.sleep takes them: 60 * 1000 is one minute.
	 */
	static final long REPORT_INTERVAL = 60 * 1000;
	
	/**
	 * Returns the first line of the server's answer, "OK" when it accepts the account, or the
	 * message of the exception when the request itself fails; only "OK" stores the settings.
	 */
	public static String setAndCheckSettings(String serverUrl, String accountId, String serialKey) {
		try {
			String res = post(serverUrl, "accountId", accountId, "serialKey", serialKey);
			if ("OK".equals(res)) {
				Properties settings = new Properties();
				settings.setProperty("serverUrl", serverUrl);
				settings.setProperty("accountId", accountId);
				settings.setProperty("serialKey", serialKey);
				// The file is written only after the server accepts, so a refused key never leaves
				// settings behind; FileOutputStream replaces any earlier file.
				try (OutputStream out = new FileOutputStream(SETTINGS_FILE)) {
					settings.store(out, null);
				}
			}
			return res;
		} catch (Exception e) {
			// An empty URL, for example, fails in new URL with the message "no protocol: ", and
			// that message is what the caller gets back.
			return e.getMessage();
		}
	}
	
	/**
	 * Opens the setup window when no settings are stored; else reports until the server refuses
	 * a report or a request fails, which ends the service with an exception.
	 */
	public static void service(String[] args) throws Exception {
		File file = new File(SETTINGS_FILE);
		if (!file.exists()) {
			AgentSetupJDialog.setup();
			return;
		}
		Properties settings = new Properties();
		try (InputStream in = new FileInputStream(file)) {
			settings.load(in);
		}
		String serverUrl = settings.getProperty("serverUrl");
		while (true) {
			// Host name and system properties are read again in every round, so each report
			// carries the values current at that moment.
			String res = post(serverUrl, "accountId", settings.getProperty("accountId"), "serialKey", settings.getProperty("serialKey"),
					"computer", InetAddress.getLocalHost().getHostName(),
					"os", System.getProperty("os.name") + " " + System.getProperty("os.version"),
					"user", System.getProperty("user.name"));
			// An empty answer body makes readLine return null, which also counts as refused.
			if (!"OK".equals(res))
				throw new Exception("Report refused by " + serverUrl + ": " + res);
			Thread.sleep(REPORT_INTERVAL);
		}
	}
	
	// Posts the name/value pairs as a form and returns the first line of the answer
	static String post(String serverUrl, String... fields) throws IOException {
		StringBuilder form = new StringBuilder();
		for (int i = 0; i < fields.length; i += 2)
			form.append(i == 0 ? "" : "&").append(fields[i]).append('=').append(URLEncoder.encode(fields[i + 1], StandardCharsets.UTF_8));
		HttpURLConnection connection = (HttpURLConnection) new URL(serverUrl).openConnection();
		connection.setRequestMethod("POST");
		connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		connection.setDoOutput(true);
		try (OutputStream out = connection.getOutputStream()) {
			out.write(form.toString().getBytes(StandardCharsets.UTF_8));
		}
		// getInputStream throws an IOException for an HTTP error status, so such answers reach
		// callers as exceptions rather than as text.
		try (BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8))) {
			return in.readLine();
		}
	}
}
