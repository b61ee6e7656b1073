/*
 * Runs the bundled 7-Zip tooling in two ways: through JNI after loading the Rar and 7z native
 * libraries, or by running the packaged lib7zzs.so binary as a child process. test2 runs getprop
 * the same way, and each process method reads the child's standard output to its end.
 */
package com.fendefen.unzip.helpers;

import android.content.Context;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;

public class CommandLineHelper {
	public native void print7zInfo();
	public static native void init();
	/**
	 * Both libraries must be loaded before init(), and init() before print7zInfo(), because the
	 * native methods only bind once their library is loaded.
	 */
	public void nativeAttempt(Context context) {
		System.loadLibrary("Rar");
		System.loadLibrary("7z");
		init();
		print7zInfo();
	}
	public void test(Context context){
		try{
			String nativeLibPath = context.getApplicationInfo().nativeLibraryDir;
			File fold = new File(nativeLibPath);
			// listFiles returns null if the directory cannot be listed; the loop then throws and
			// the catch below absorbs it.
			File[] files = fold.listFiles();
			String libPath = "";
			for (int i=0;i<files.length;i++)
			{
				if (files[i].getName().equals("lib7zzs.so"))
				{
					libPath = files[i].getAbsolutePath();
					// The executable bit lets Runtime.exec start the .so file directly as a
					// program.
					files[i].setExecutable(true);
				}
			}

			String[] cmd = new String[]{ libPath,"i" };
			
			Runtime run = Runtime.getRuntime();
			Process lsProc = run.exec(cmd);
			BufferedReader in = new BufferedReader(new InputStreamReader(lsProc.getInputStream()));
			String line = null;
			String res = "";
			// Output is drained before waitFor so that a full pipe cannot stall the child.
			while ((line = in.readLine()) != null) {
				res = res+line+"\n";
			}
			in.close();
			lsProc.waitFor();
		}catch (Exception e){
			e.toString();
		}
	}
	public void test2(){
		try{
			Runtime run = Runtime.getRuntime();
			Process proc = run.exec("getprop");
			BufferedReader in = new BufferedReader(new InputStreamReader(proc.getInputStream()));
			String line = null;
			String res = "";
			while ((line = in.readLine()) != null) {
				res = res+line+"\n";
			}
		}catch (Exception e){}
	}
}
