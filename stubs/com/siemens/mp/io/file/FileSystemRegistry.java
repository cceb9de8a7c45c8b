/*
 * Stand-in for the Siemens file API's com.siemens.mp.io.file.FileSystemRegistry (device code
 * that is not available): only listRoots, which FileHandle calls. It hands on to the JSR-75
 * registry (org.microemu:microemu-jsr-75), filled by EmulatorFileSystem.
 */
package com.siemens.mp.io.file;

import java.util.Enumeration;

public class FileSystemRegistry {

	public static Enumeration listRoots() {
		return javax.microedition.io.file.FileSystemRegistry.listRoots();
	}
}
