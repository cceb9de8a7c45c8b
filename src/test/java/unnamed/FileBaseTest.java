/*
 * Tests FileBase against a real folder: before each test, a "c" folder is made in a fresh
 * temporary folder and registered as the file API root, so paths under "/c/" reach it. One test
 * lists the roots and the folder, where entries that are folders end in "/". Another writes,
 * reads, renames and deletes a file, checking the disk after each step. The last checks that
 * makeFileName avoids names already on disk or already handed out.
 */
package unnamed;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Files through FileBase/FileHandle on the Siemens file API stand-in, over MicroEmulator's JSR-75. */
public class FileBaseTest
{
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private File c;

	@Before
	public void serveFiles() throws Exception
	{
		c = folder.newFolder("c");
		Emulator.files(folder.getRoot().getAbsolutePath());
	}

	@Test
	public void folderIsListed() throws Exception
	{
		new FileOutputStream(new File(c, "a.txt")).close();
		new File(c, "pictures").mkdir();

		// Opening with a null path is used here only to list the roots.
		assertTrue(Arrays.asList(FileBase.open(null, -1).listRoots()).contains("c/"));
		FileBase dir = FileBase.open("/c/", 1);
		assertTrue(dir.isDirectory());
		List names = Arrays.asList(dir.listFiles());
		dir.close();
		assertEquals(2, names.size());
		assertTrue(names.contains("a.txt"));
		assertTrue(names.contains("pictures/"));
	}

	@Test
	public void fileIsWrittenReadRenamedAndDeleted() throws Exception
	{
		FileBase file = FileBase.open("/c/note.txt", 3);
		assertFalse(file.exists());
		file.create();
		OutputStream out = file.openOutputStream();
		out.write("hello".getBytes("UTF-8"));
		out.close();
		file.close();

		// The file is opened again so the size and contents are read back from disk: "hello" is 5
		// bytes in UTF-8.
		file = FileBase.open("/c/note.txt", 3);
		assertEquals(5, file.getFileSize());
		byte[] data = new byte[5];
		InputStream in = file.openInputStream();
		assertEquals(5, in.read(data));
		in.close();
		assertEquals("hello", new String(data, "UTF-8"));
		// Rename takes a bare name, and the file stays in the same folder.
		file.rename("renamed.txt");
		file.close();
		assertFalse(new File(c, "note.txt").exists());
		assertTrue(new File(c, "renamed.txt").exists());

		file = FileBase.open("/c/renamed.txt", 3);
		file.delete();
		file.close();
		assertFalse(new File(c, "renamed.txt").exists());
	}

	@Test
	public void madeNamesAvoidFilesAndReservedNames() throws Exception
	{
		new FileOutputStream(new File(c, "song.mp3")).close();
		DownloadItem task = new DownloadItem((byte) 0);

		// song.mp3 already exists on disk, so the name taken from the URL's last segment gets
		// "(1)"; the task is also given the folder.
		assertEquals("song(1).mp3", FileBase.makeFileName("/c/", "http://host.example/a/song.mp3", true, false, task));
		assertEquals("/c/", task.directory);
		assertEquals("clip.3gp", FileBase.makeFileName("/c/", "clip.3gp", false, true, null));
		// No clip.3gp file exists, yet the earlier call still holds the name in memory, so "(1)"
		// is added until release lets the name go.
		assertEquals("clip(1).3gp", FileBase.makeFileName("/c/", "clip.3gp", true, false, null));
		FileBase.release("clip.3gp");
		assertEquals("clip.3gp", FileBase.makeFileName("/c/", "clip.3gp", true, false, null));
		assertTrue(FileBase.makeFileName("/c/", "", true, false, null).startsWith("unknow_file_"));
	}
}
