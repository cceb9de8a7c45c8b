/*
 * Not Siemens code: serves the stand-in Siemens file API (FileConnection, FileSystemRegistry in
 * this folder) on MicroEmulator. Named on the emulator's command line with
 *   --impl com.siemens.mp.io.file.EmulatorFileSystem
 * it registers MicroEmulator's JSR-75 file system (org.microemu.cldc.file.FileSystem) and puts
 * itself in front of it for "file:" URLs, so that Connector.open("file:///...") returns a
 * connection that implements com.siemens.mp.io.file.FileConnection and hands every call on to
 * the JSR-75 connection. The roots are the folders inside the folder given as parameter
 * "fsRoot", or else by the system property "fsRoot" (java -DfsRoot=...); without either,
 * MicroEmulator's own folder is used. A file named at the top, outside the roots (the program's
 * "Phone memory"), is kept in the first root.
 */
package com.siemens.mp.io.file;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import javax.microedition.io.Connection;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.cldc.file.FileSystem;
import org.microemu.microedition.ImplFactory;
import org.microemu.microedition.ImplementationInitialization;
import org.microemu.microedition.io.ConnectorAdapter;
import org.microemu.microedition.io.ConnectorDelegate;

public class EmulatorFileSystem implements ImplementationInitialization {

	private final FileSystem fileSystem = new FileSystem();

	public void registerImplementation(Map parameters) {
		Map settings = new HashMap();
		if (parameters != null) {
			settings.putAll(parameters);
		}
		if (settings.get(FileSystem.fsRootConfigProperty) == null
				&& System.getProperty(FileSystem.fsRootConfigProperty) != null) {
			settings.put(FileSystem.fsRootConfigProperty, System.getProperty(FileSystem.fsRootConfigProperty));
		}
		fileSystem.registerImplementation(settings);
		ConnectorDelegate jsr75 = ImplFactory.getCGFImplementation("file:");
		// Taken out first, so that registering the wrapper does not unload the JSR-75 file system.
		ImplFactory.unregistedGCF("file", jsr75);
		ImplFactory.registerGCF("file", new SiemensConnector(jsr75));
	}

	public void notifyMIDletStart() {
		fileSystem.notifyMIDletStart();
	}

	public void notifyMIDletDestroyed() {
		fileSystem.notifyMIDletDestroyed();
	}

	private static final class SiemensConnector extends ConnectorAdapter {

		private final ConnectorDelegate jsr75;

		SiemensConnector(ConnectorDelegate jsr75) {
			this.jsr75 = jsr75;
		}

		/**
		 * MicroEmulator's MIDlet class loader defines its own copy of the stand-in interface, so
		 * the connection class is taken from the running MIDlet's loader: the MIDlet's cast to
		 * FileConnection then holds. With no MIDlet running (tests) it is this class's own.
		 */
		public Connection open(String name, int mode, boolean timeouts) throws IOException {
			if (name.indexOf('/', 8) < 0) { // "file:///name": the program's "Phone memory" ("/") is the first root
				name = "file:///" + FileSystemRegistry.listRoots().nextElement() + name.substring(8);
			}
			Connection connection = jsr75.open(name, mode, timeouts);
			MIDlet midlet = MIDletBridge.getCurrentMIDlet();
			ClassLoader loader = (midlet != null ? midlet.getClass() : getClass()).getClassLoader();
			try {
				return (Connection) loader.loadClass(SiemensConnection.class.getName())
						.getConstructor(new Class[] {javax.microedition.io.file.FileConnection.class})
						.newInstance(new Object[] {connection});
			} catch (Exception e) {
				connection.close();
				throw new IOException(e.toString());
			}
		}
	}

	public static final class SiemensConnection implements FileConnection {

		private final javax.microedition.io.file.FileConnection connection;

		public SiemensConnection(javax.microedition.io.file.FileConnection connection) {
			this.connection = connection;
		}

		public Enumeration list() throws IOException {
			return connection.list();
		}

		public boolean exists() {
			return connection.exists();
		}

		public long fileSize() throws IOException {
			return connection.fileSize();
		}

		public InputStream openInputStream() throws IOException {
			return connection.openInputStream();
		}

		public OutputStream openOutputStream() throws IOException {
			return connection.openOutputStream();
		}

		public OutputStream openOutputStream(long offset) throws IOException {
			return connection.openOutputStream(offset);
		}

		public void truncate(long size) throws IOException {
			connection.truncate(size);
		}

		public void delete() throws IOException {
			connection.delete();
		}

		public void create() throws IOException {
			connection.create();
		}

		public boolean isDirectory() {
			return connection.isDirectory();
		}

		public boolean canRead() {
			return connection.canRead();
		}

		public boolean canWrite() {
			return connection.canWrite();
		}

		public boolean isHidden() {
			return connection.isHidden();
		}

		public long lastModified() {
			return connection.lastModified();
		}

		public void rename(String newName) throws IOException {
			connection.rename(newName);
		}

		public long availableSize() {
			return connection.availableSize();
		}

		public void close() throws IOException {
			connection.close();
		}
	}
}
