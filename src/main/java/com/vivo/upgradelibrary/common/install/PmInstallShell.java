/*
 * Runs "pm install" as a child process and returns its exit code, stdout and stderr in a
 * CommandResult. On API 24 and above, the command names this app as installer with -i, and adds
 * --user when the user id can be read. Older releases pass only -r and the path. Exceptions are
 * logged, not thrown, and leave the result at -1 with whatever text was read.
 */
package com.vivo.upgradelibrary.common.install;

import android.content.Context;
import android.os.Build;

import com.vivo.upgradelibrary.common.log.LogUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Arrays;

public final class PmInstallShell {
	public static PmInstallShell.CommandResult executeInstall(Context context, String filePath) {
		java.lang.ProcessBuilder processBuilder;

		if (Build.VERSION.SDK_INT >= 24) {
			int userId = getUserId(context);
			LogUtil.debug("ShellUtils",
					"getUserId for context:" + String.valueOf(userId));
			String[] installCommand = null;
			// getUserId returns -1 when reflection fails, and then --user is left out. For
			// example, user 0 gives "pm install --user 0 -r -i <pkg> <path>".
			if (userId >= 0) {
				installCommand = new String[]{
						"pm", "install", "--user", String.valueOf(userId), "-r",
						"-i", context.getPackageName(), filePath};
			} else {
				installCommand = new String[]{
						"pm", "install", "-r", "-i", context.getPackageName(), filePath};
			}
			processBuilder = new ProcessBuilder(installCommand);
			LogUtil.debug("ShellUtils", Arrays.toString(installCommand));
		} else {
			String[] installCommand = new String[]{"pm", "install", "-r", filePath};

			processBuilder = new ProcessBuilder(installCommand);
			LogUtil.debug("ShellUtils", Arrays.toString(installCommand));
		}
		StringBuilder successMsg = new StringBuilder();
		StringBuilder errorMsg = new StringBuilder();
		Process process = null;
		BufferedReader successResult = null;
		BufferedReader errorResult = null;
		// Stays -1 if the process fails to start or the wait is interrupted.
		int resultCode = -1;
		try {
			process = processBuilder.start();

			successResult = new BufferedReader(new InputStreamReader(process.getInputStream()));

			errorResult = new BufferedReader(new InputStreamReader(process.getErrorStream()));


			// The exit code is taken before the streams are read, and lines are joined with no
			// separator.
			resultCode = process.waitFor();
			String s;
			while ((s = successResult.readLine()) != null) {
				successMsg.append(s);
			}
			while ((s = errorResult.readLine()) != null) {
				errorMsg.append(s);
			}

		} catch (IOException e) {
			LogUtil.error("ShellUtils", "Exception:" + e, e);
		} catch (Exception e) {
			LogUtil.error("ShellUtils", "Exception:" + e, e);
		} finally {
			// Readers are closed and the process is destroyed whether the run succeeded or threw.
			try {
				if (successResult != null) {
					successResult.close();
				}
				if (errorResult != null) {
					errorResult.close();
				}
			} catch (IOException e) {
				LogUtil.error("ShellUtils", "Exception:" + e, e);
			}

			if (process != null) {
				process.destroy();
			}
		}
		PmInstallShell.CommandResult commandResult =
				new PmInstallShell.CommandResult(resultCode, successMsg.toString(), errorMsg.toString());

		return commandResult;
	}

	public static final class CommandResult {
		/**
		 * The process exit code, or -1 when none was obtained.
		 */
		public int result;
		public String successMsg;
		public String errorMsg;

		public CommandResult(int result, String successMsg, String errorMsg) {
			this.result = result;
			this.successMsg = successMsg;
			this.errorMsg = errorMsg;
		}

		@Override
		public final String toString() {
			return "result = " + this.result + " successMsg = " + this.successMsg + " errorMsg = " + this.errorMsg;
		}
	}

	private static int getUserId(Context context) {
		int provileged = -1;
		try {
			// Calls Context's hidden getUserId by reflection. Any exception is logged and gives
			// -1.
			provileged = (int) Context.class.getDeclaredMethod("getUserId").invoke(context);

		} catch (Exception e) {
			LogUtil.error("ShellUtils", "getUserId for context failed:Exception:"+e, e);
		}
		return provileged;

	}
}
