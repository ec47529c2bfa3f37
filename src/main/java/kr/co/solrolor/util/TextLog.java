package kr.co.solrolor.util;

import android.content.pm.PackageManager;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

/**
 * A plain text log on external storage, and the check for cheating tools.
 */
public class TextLog {
	/** The log file, under the external storage directory. */
	public static final String FILE_NAME = "darkm_log.txt";

	/** Packages of well-known memory-editing and game-cheating tools. */
	static final String[] CHEAT_PACKAGES = { "com.cih.game_cih", "cn.maocai.gamekiller",
			"cn.maocai.gameki11er", "org.sbtools.gamehack", "catch_.me_.if_.you_.can_",
			"com.xmodgame", "cc.madkite.freedom", "com.dimonvideo.luckypatcher",
			"com.chelpus.lackypatch" };

	public static File file() {
		return new File(Environment.getExternalStorageDirectory(), FILE_NAME);
	}

	/** Starts a fresh log file. */
	public static void init() {
		write("", false);
	}

	/** Appends the line to the log file and to the "Unity" log. */
	public static void print(String s) {
		Log.i("Unity", s);
		write(s + "\n", true);
	}

	private static void write(String s, boolean append) {
		try {
			FileWriter writer = new FileWriter(file(), append);
			writer.write(s);
			writer.close();
		} catch (IOException e) {
			Log.e("Unity", "TextLog: " + e);
		}
	}

	/** True when none of the cheating tools is installed. */
	public static boolean check2(PackageManager pm) {
		for (String name : CHEAT_PACKAGES) {
			try {
				pm.getPackageInfo(name, 0);
				return false;
			} catch (PackageManager.NameNotFoundException e) {
				// not installed
			}
		}
		return true;
	}
}
