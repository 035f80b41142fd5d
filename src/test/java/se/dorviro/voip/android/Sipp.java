package se.dorviro.voip.android;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

/**
 * SIPp (Debian's sip-tester) as the SIP server or far party, with a scenario of src/test/resources/sipp.
 */
public final class Sipp {

	private final Process _process;
	private final File _messages;

	private Sipp(Process process, File messages) {
		_process = process;
		_messages = messages;
	}

	/** SIPp on 127.0.0.1 (port 5060 unless args say -p) over TCP, for one call unless args say -m. */
	public static Sipp start(String scenario, String... args) throws Exception {
		File dir = new File("src/test/resources/sipp");
		File messages = File.createTempFile("sipp", ".log");
		ArrayList<String> command = new ArrayList<String>(Arrays.asList("sipp", "-sf", new File(dir, scenario).getPath(),
				"-inf", new File(dir, "users.csv").getPath(), "-i", "127.0.0.1", "-t", "t1", "-nostdin", "-timeout", "20s", "-timeout_error",
				"-trace_msg", "-message_file", messages.getPath(), "-trace_err", "-error_file", messages.getPath() + ".err"));
		command.addAll(Arrays.asList(args));
		if (!command.contains("-p")) command.addAll(Arrays.asList("-p", "5060"));
		if (!command.contains("-m")) command.addAll(Arrays.asList("-m", "1"));
		Process process = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(new File(messages.getPath() + ".out")).start();
		for (int i = 0; i < 50; i++) {
			Process ss = new ProcessBuilder("ss", "-lnt").start();
			if (new String(ss.getInputStream().readAllBytes()).contains("127.0.0.1:" + command.get(command.indexOf("-p") + 1) + " ")) break;
			Thread.sleep(100);
		}
		return new Sipp(process, messages);
	}

	/** Waits for SIPp to end: 0 when its calls passed. */
	public int waitFor() throws Exception {
		if (!_process.waitFor(25, TimeUnit.SECONDS)) _process.destroyForcibly().waitFor();
		return _process.exitValue();
	}

	/** The messages SIPp sent and received so far. */
	public String messages() throws Exception {
		return new String(Files.readAllBytes(_messages.toPath()));
	}

	public void stop() {
		_process.destroy();
	}
}
