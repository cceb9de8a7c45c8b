/*
 * Stand-in for the Siemens file API's com.siemens.mp.io.file.FileConnection (device code that
 * is not available): only the members FileHandle calls. On MicroEmulator it is served by
 * EmulatorFileSystem, which hands every call on to the JSR-75 implementation
 * (org.microemu:microemu-jsr-75).
 */
package com.siemens.mp.io.file;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;

import javax.microedition.io.Connection;

public interface FileConnection extends Connection {

	Enumeration list() throws IOException;

	boolean exists();

	long fileSize() throws IOException;

	InputStream openInputStream() throws IOException;

	OutputStream openOutputStream() throws IOException;

	OutputStream openOutputStream(long offset) throws IOException;

	void truncate(long size) throws IOException;

	void delete() throws IOException;

	void create() throws IOException;

	boolean isDirectory();

	boolean canRead();

	boolean canWrite();

	boolean isHidden();

	long lastModified();

	void rename(String newName) throws IOException;

	long availableSize();
}
