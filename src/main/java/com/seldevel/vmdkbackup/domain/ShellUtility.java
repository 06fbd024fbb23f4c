/*
 * Runs an external command and gathers its standard output, standard error and exit code into a
 * result object. Every command overload starts the process with Runtime.exec and passes it to
 * processCommand, which drains both streams on pool threads while the caller waits for the process
 * to exit. An optional timer thread destroys the process once the timeout in seconds has passed.
 * Failures to start or wait are rethrown as VmdkBackupException.
 */
package com.seldevel.vmdkbackup.domain;

import com.seldevel.vmdkbackup.exception.VmdkBackupException;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public final class ShellUtility {
	/**
	 * Timeout in seconds for the one-argument overloads; it is public and not final, so a change
	 * affects every later call.
	 */
	public static int DEFAULT_SHELL_COMMAND_TIMEOUT = 300;
	private ShellUtility() {
		super();
	}

	/*
	 * These API uses a synchronized call to complete the execution and returns the
	 * output in a buffered output stream. Note the execution is bounded by the
	 * default timeout of 300 seconds
	 */
	public static ShellCommandResult command(final String command) {
		return command(command, DEFAULT_SHELL_COMMAND_TIMEOUT);
	}

	public static ShellCommandResult command(final String[] command) {
		return command(command, DEFAULT_SHELL_COMMAND_TIMEOUT);
	}

	/**
	 * A timeout of -1 disables the timer; any other value is multiplied by 1000, so 300 becomes a
	 * 300000 ms sleep. The three pool threads serve the two readers and the timer. Reading both
	 * pipes while waitFor blocks keeps a child that fills one pipe from stalling.
	 */
	public static ShellCommandResult processCommand(Process p, int timeout) {
		ExecutorService threadPool = Executors.newFixedThreadPool(3);
		ShellCommandResult retVal = new ShellCommandResult();
		retVal.setExitCode(-1);
		ReadRunnable outputRead = null;
		ReadRunnable errorRead = null;
		TimeoutRunnable timeoutRunnable = null;
		try {
			outputRead = new ReadRunnable(p.getInputStream());
			errorRead = new ReadRunnable(p.getErrorStream());
			timeoutRunnable = new TimeoutRunnable(p, timeout * 1000); // in milliseconds
			Future<?> outputDone = threadPool.submit(outputRead);
			Future<?> errorDone = threadPool.submit(errorRead);
			if (timeout != -1)
			threadPool.execute(timeoutRunnable);
			p.waitFor();
			// Wait for both the threads to read to the end of their streams
			outputDone.get();
			errorDone.get();
			// Both streams are decoded as UTF-8, whatever the platform charset.
			retVal.setOutput(new String(outputRead.getOutput(), "UTF-8"));
			retVal.setError(new String(errorRead.getOutput(), "UTF-8"));
			retVal.setExitCode(p.exitValue());
		} catch (IOException | InterruptedException | ExecutionException e) {
			throw new VmdkBackupException(e.getMessage(), e);
		} finally {
			if (p != null) {
				p.destroy();
			}
			if (outputRead != null)
				outputRead.destroy();
			if (errorRead != null)
				errorRead.destroy();
			// shutdownNow interrupts the timer's sleep, which it catches and then ends, so a
			// pending timer does not outlive the call.
			threadPool.shutdownNow();
		}
		return retVal;
	}

	public static ShellCommandResult command(final String[] command, int timeout) {
		Process p = null;
		try {
			p = Runtime.getRuntime().exec(command);
		} catch (IOException e) {
			throw new VmdkBackupException(e.getMessage(), e);
		}
		return processCommand(p, timeout);
	}

	public static ShellCommandResult command(final String command, int timeout) {
		Process p = null;
		try {
			// Runtime.exec splits this string on whitespace with no shell quoting, so an argument
			// that contains spaces needs the array overload.
			p = Runtime.getRuntime().exec(command);
		} catch (IOException e) {
			throw new VmdkBackupException(e.getMessage(), e);
		}
		return processCommand(p, timeout);
	}

	/**
	 * timeout here is in milliseconds.
	 */
	private static class TimeoutRunnable implements Runnable {
		private Process process;
		private int timeout = 0;

		public TimeoutRunnable(Process process, int timeout) {
			this.process = process;
			this.timeout = timeout;
		}

		public void run() {
			try {
				Thread.sleep(timeout);
				process.destroy();
			} catch (InterruptedException ignore) {
			}
		}
	}

	/**
	 * Copies one process stream into memory; processCommand reads getOutput only after Future.get
	 * shows that run has returned.
	 */
	private static class ReadRunnable implements Runnable {
		private BufferedInputStream inputStream;
		private ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
		private boolean destroyed = false;

		public ReadRunnable(InputStream is) {
			inputStream = new BufferedInputStream(is);
		}

		/**
		 * Reading repeats until the end of the stream or until destroy() is called, and one last
		 * read is made after that.
		 */
		public void run() {
			byte[] buffer = new byte[1024];
			int readCount = 0;
			try {
				do {
					if ((readCount = inputStream.read(buffer)) >= 0) {
						outputStream.write(buffer, 0, readCount);
					}
				} while (!destroyed && readCount >= 0);
				// Invoked at the end of the stream or from destroy
				if ((readCount = inputStream.read(buffer)) >= 0) {
					outputStream.write(buffer, 0, readCount);
				}
			} catch (IOException e) {
				return;
			} finally {
				close();
			}
		}

		public byte[] getOutput() {
			return outputStream.toByteArray();
		}

		public void destroy() {
			destroyed = true;
		}

		private void close() {
			try {
				inputStream.close();
				outputStream.flush();
				outputStream.close();
			} catch (IOException ignore) {
			}
		}
	}

	/**
	 * A null result or any nonzero exit code, including the -1 default, counts as failure.
	 */
	public static boolean isRunShellCommandSuccessful(ShellCommandResult result) {
		if (result != null && result.getExitCode() == 0) {
			return true;
		} else {
			return false;
		}
	}

	public static class ShellCommandResult {
		private String output = "";
		private String error = "";
		private int exitCode = -1;

		public String getOutput() {
			return output;
		}

		public void setOutput(String output) {
			this.output = output;
		}

		public int getExitCode() {
			return exitCode;
		}

		public void setExitCode(int exitCode) {
			this.exitCode = exitCode;
		}

		public String getError() {
			return error;
		}

		public void setError(String error) {
			this.error = error;
		}

		/**
		 * Jackson builds the JSON from the public getters, giving output, error and exitCode; a
		 * serialization failure yields "{}".
		 */
		@Override
		public String toString() {
			try {
				return new ObjectMapper().writeValueAsString(this);
			} catch (JsonProcessingException e) {
				return "{}";
			}
		}

	}
}
