/*
 * Checks the agent end to end against one AgentServer, started once in this JVM for account ACME
 * and key KEY-1. The tests drive the setup dialog, setAndCheckSettings, the agent's main method
 * (in a thread or in a JVM of its own) and a startup script. They share the settings file in the
 * working directory, which cleanUp deletes after each test while restoring System.out, so every
 * test starts without settings. Anything asynchronous is polled through waitFor.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Frame;
import java.awt.Window;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.Callable;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

public class AgentTest {
	static String serverUrl;
	File settings = new File(MacSysAidAgent.SETTINGS_FILE);
	ByteArrayOutputStream out = new ByteArrayOutputStream();
	PrintStream systemOut = System.out;
	
	@BeforeClass
	public static void startServer() throws Exception {
		int port;
		// Binding port 0 lets the system choose a free port, and the socket is closed so that the
		// server can bind it next.
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		AgentServer.main(new String[] {"" + port, "ACME", "KEY-1"});
		serverUrl = "http://localhost:" + port + "/";
	}
	
	@After
	public void cleanUp() {
		System.setOut(systemOut);
		settings.delete();
	}
	
	@Test
	public void setupWindowWarnsOfWrongKeyAndStoresRightOne() throws Exception {
		AgentSetupJDialog dialog = new AgentSetupJDialog();
		dialog.serverUrlTextField.setText(serverUrl);
		dialog.accountIdTextField.setText("ACME");
		dialog.serialKeyTextField.setText("KEY-2");
		// The click is queued on the event thread, so this thread stays free to find and answer
		// the warning dialog that it shows.
		SwingUtilities.invokeLater(dialog.OkButton::doClick);
		JOptionPane pane = waitFor(() -> {
			for (Window window : Window.getWindows())
				if (window instanceof JDialog && window.isShowing())
					return (JOptionPane) ((JDialog) window).getContentPane().getComponent(0);
			return null;
		});
		assertEquals("Invalid account information. Wrong serial key.\nClick OK to continue.", pane.getMessage());
		// Answering the warning must leave the setup window open and write no settings file.
		SwingUtilities.invokeAndWait(() -> pane.setValue("OK"));
		assertTrue(dialog.isShowing());
		assertFalse(settings.exists());
		
		// The empty URL fails in new URL, and the exception message comes back as the result.
		assertEquals("no protocol: ", MacSysAidAgent.setAndCheckSettings("", "ACME", "KEY-1"));
		assertEquals("OK", MacSysAidAgent.setAndCheckSettings(serverUrl, "ACME", "KEY-1"));
		assertTrue(Files.readString(settings.toPath()).contains("serialKey=KEY-1"));
		dialog.dispose();
	}
	
	@Test
	public void agentReportsThisComputer() throws Exception {
		MacSysAidAgent.setAndCheckSettings(serverUrl, "ACME", "KEY-1");
		System.setOut(new PrintStream(out, true));
		Thread agent = new Thread(() -> SysAidAgent.main(new String[0]));
		agent.setDaemon(true);
		// The agent never returns, so a daemon thread keeps it from holding the JVM open after the
		// tests.
		agent.start();
		// The test passes once the server prints a report that names the current user.
		waitFor(() -> out.toString().contains(", user " + System.getProperty("user.name")) ? "" : null);
	}
	
	@Test
	public void agentEndsWhenReportIsRefused() throws Exception {
		Files.writeString(settings.toPath(), "serverUrl=" + serverUrl + "\naccountId=ACME\nserialKey=KEY-2\n");
		// In a JVM of its own, as the agent exits when it ends
		Process agent = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", "classes", "SysAidAgent").start();
		// readAllBytes returns only when the child closes its output, that is, when it exits, so
		// this also checks that the agent ends after the refusal.
		assertEquals("Report refused by " + serverUrl + ": Wrong serial key.\n", new String(agent.getInputStream().readAllBytes()));
	}
	
	@Test
	public void agentWithoutSettingsOpensSetupWindow() throws Exception {
		SysAidAgent.main(new String[0]);
		waitFor(() -> {
			for (Frame frame : Frame.getFrames())
				if (frame instanceof AgentSetupJDialog && frame.isShowing())
					return frame;
			return null;
		}).dispose();
	}
	
	@Test
	public void startupItemRestartsAndStopsTheAgent() throws Exception {
		Path folder = Files.createTempDirectory("startup");
		Path script = Files.copy(Path.of("../StartupItems/sysaid/sysaid"), folder.resolve("sysaid"));
		// The script runs from a temporary folder, so its agent.jar link and settings file are
		// placed beside the copy there.
		Files.createSymbolicLink(folder.resolve("agent.jar"), Path.of("classes").toAbsolutePath());
		Files.writeString(folder.resolve(settings.getName()), "serverUrl=" + serverUrl + "\naccountId=ACME\nserialKey=KEY-1\n");
		System.setOut(new PrintStream(out, true));
		new ProcessBuilder(script.toString(), "restart").start().waitFor();
		// The report printed by the in-JVM server shows that the agent started by restart is
		// running.
		waitFor(() -> out.toString().contains("Report: ") ? "" : null);
		long pid = Long.parseLong(Files.readString(folder.resolve("agent.pid")).trim());
		new ProcessBuilder(script.toString(), "stop").start().waitFor();
		// stop must remove the pid file, and the process it named must be gone within the wait.
		assertFalse(Files.exists(folder.resolve("agent.pid")));
		waitFor(() -> ProcessHandle.of(pid).isPresent() ? null : "");
	}
	
	static <T> T waitFor(Callable<T> found) throws Exception {
		// Tries up to 100 times, sleeping 100 ms after each miss, about ten seconds in all; the
		// first non-null value ends the wait.
		for (int i = 0; i < 100; i++, Thread.sleep(100)) {
			T value = found.call();
			if (value != null)
				return value;
		}
		throw new AssertionError("not seen in 10 seconds");
	}
}
