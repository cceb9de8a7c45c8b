package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connection;

/**
 * A file or folder of the device's file system, named by a path such as "/c/folder/name" (a
 * folder ends with '/'). open gives the implementation, FileHandle; the name helpers are shared
 * by the file browser and the download list. It is a Connection, closed with close().
 */
public abstract class FileBase implements Connection {

	/** Names handed out by makeFileName with reserve set, until release frees them. */
	private static final Hashtable reserved = new Hashtable();

	private static int unnamedCount = 0;

	/**
	 * Opens path with a Connector mode (1 read, 2 write, 3 both). A null path gives a handle with
	 * no connection, which can only list the roots.
	 */
	public static FileBase open(String path, int mode) throws IOException {
		if (path == null) {
			return new FileHandle();
		}
		return new FileHandle("file://" + path, mode);
	}

	/** The extension of the last path part, with its dot; "" when it has none. */
	public static String getExtension(String path) {
		String name = baseName(path);
		int dot = name.lastIndexOf('.');
		return dot == -1 ? "" : name.substring(dot);
	}

	/** The part of path after its last '/'. */
	public static String baseName(String path) {
		return path.substring(path.lastIndexOf('/') + 1);
	}

	/**
	 * Makes a file name for dir from name: the last path part, without the characters a file
	 * name cannot hold. A name that is left empty becomes "unknow_file_" and a number. With
	 * unique, "(n)" is put before the extension while a file of that name exists in dir or the
	 * name is reserved; with reserve, the result is reserved until release. A task given gets
	 * dir as its directory.
	 */
	public static String makeFileName(String dir, String name, boolean unique, boolean reserve,
			DownloadItem task) {
		if (task != null) {
			task.directory = dir;
		}
		String base = name == null ? "" : baseName(name.trim());
		StringBuffer clean = new StringBuffer(base.length());
		for (int i = 0; i < base.length(); i++) {
			char c = base.charAt(i);
			if (c >= ' ' && "\\/:*?\"<>|".indexOf(c) == -1) {
				clean.append(c);
			}
		}
		String result = clean.toString().trim();
		if (result.length() == 0) {
			result = "unknow_file_" + (++unnamedCount);
		}
		if (unique) {
			int dot = result.lastIndexOf('.');
			String stem = dot > 0 ? result.substring(0, dot) : result;
			String ext = dot > 0 ? result.substring(dot) : "";
			for (int n = 1; isTaken(dir, result); n++) {
				result = stem + "(" + n + ")" + ext;
			}
		}
		if (reserve) {
			reserved.put(result, result);
		}
		return result;
	}

	private static boolean isTaken(String dir, String name) {
		if (reserved.containsKey(name)) {
			return true;
		}
		FileBase file = null;
		try {
			return (file = open(dir + name, 1)).exists();
		} catch (Exception e) {
			return false;
		} finally {
			if (file != null) {
				try {
					file.close();
				} catch (IOException e) {
				}
			}
		}
	}

	/** Frees a name reserved by makeFileName. */
	public static void release(String name) {
		reserved.remove(name);
	}

	protected static String[] toNameArray(Enumeration names) {
		Vector list = new Vector();
		while (names.hasMoreElements()) {
			list.addElement(names.nextElement());
		}
		String[] result = new String[list.size()];
		list.copyInto(result);
		return result;
	}

	public abstract boolean isClosed();

	public abstract String[] listFiles() throws IOException;

	public abstract String[] listRoots();

	public abstract boolean exists();

	public abstract boolean isDirectory();

	public abstract boolean canRead();

	public abstract boolean canWrite();

	public abstract boolean isHidden();

	public abstract long getLastModified();

	public abstract long getFileSize() throws IOException;

	public abstract InputStream openInputStream() throws IOException;

	public abstract OutputStream openOutputStream() throws IOException;

	public abstract OutputStream openOutputStreamAt(long offset) throws IOException;

	public abstract void truncate(long size) throws IOException;

	public abstract void create() throws IOException;

	public abstract void delete() throws IOException;

	public abstract void rename(String newName) throws IOException;
}
