/*
 * Exercises the local file helpers in a fresh JUnit temporary folder per test: copy, move, delete,
 * moving by name prefix from a recv folder to its sibling bak, merging files into one, and finding
 * files by name pattern and modification day. Files are set up through the file helper, which
 * hands back the folder that the helpers take as a path argument separate from each file name.
 * Return codes are 0 on success and 2 when the source is missing, while some failures throw
 * HiException.
 */
package com.brinofen.fil;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brinofen.exception.HiException;
import com.brinofen.fil.entity.HiFilCtlPra;
import com.brinofen.fil.utils.HiFileSystem;
import com.brinofen.fil.utils.HiVfsUtils;

import java.io.RandomAccessFile;
import java.nio.channels.FileLock;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LocalFileOpsTest extends FilTestSupport {
	@TempDir
	Path dir;

	/**
	 * Writes text to a file under the temporary folder, creating its folders first, and returns
	 * that file's parent folder; for example "src/a.txt" gives the src folder inside it.
	 */
	private String file(String path, String text) throws Exception {
		Files.createDirectories(dir.resolve(path).getParent());
		Files.write(dir.resolve(path), text.getBytes());
		return dir.resolve(path).getParent().toString();
	}

	private String read(String path) throws Exception {
		return new String(Files.readAllBytes(dir.resolve(path)));
	}

	@Test
	void copyMoveAndDeleteWorkOnFilesAndFolders() throws Exception {
		String src = file("src/a.txt", "A");
		file("src/sub/s.txt", "S");
		String des = dir.resolve("des").toString();
		// Single files copy with the last argument false and a whole folder tree with it true; the
		// copy may also rename, as a.txt becomes b.txt.
		assertEquals(0, HiFileSystem.copy(src, "a.txt", des, "b.txt", false));
		assertEquals(0, HiFileSystem.copy(src, "sub", des, "sub", true));
		assertEquals("A S", read("des/b.txt") + " " + read("des/sub/s.txt"));
		// A missing source gives 2 rather than an exception.
		assertEquals(2, HiFileSystem.copy(src, "none.txt", des, "none.txt", false));
		// Copying a file onto the name of the folder copied just above throws FIL10003.
		assertEquals("FIL10003", assertThrows(HiException.class, () -> HiFileSystem.copy(src, "a.txt", des, "sub", false)).getCode());

		// The instance move removes the source, as the assertions below check.
		assertEquals(0, new HiFileSystem(HiFILConstants.SCHEMA_FILE_LOCAL, ctx, "").move(src, "a.txt", des, "c.txt"));
		assertEquals("A", read("des/c.txt"));
		assertFalse(Files.exists(dir.resolve("src/a.txt")));

		// Deleting a folder removes its contents too, and deleting a name that is already gone
		// gives 2.
		assertEquals(0, HiFileSystem.del(des, "sub"));
		assertEquals(0, HiFileSystem.del(des, "b.txt"));
		assertFalse(Files.exists(dir.resolve("des/sub")) || Files.exists(dir.resolve("des/b.txt")));
		assertEquals(2, HiFileSystem.del(des, "b.txt"));
	}

	@Test
	void moveByPatternTakesTheNamesStartingLikeItFromRecvToBak() throws Exception {
		String recv = file("abc/recv/R1.txt", "1");
		file("abc/recv/R2.dat", "2");
		file("abc/recv/Q1.txt", "q");
		// R.txt takes both R1.txt and R2.dat, so the extension is not compared, and moves them
		// into the bak folder beside recv; Q1.txt stays.
		assertEquals(0, HiFileSystem.move(recv, "R.txt"));
		assertEquals("1 2", read("abc/bak/R1.txt") + " " + read("abc/bak/R2.dat"));
		assertEquals(List.of("Q1.txt"), HiVfsUtils.findFilesByDate(recv, "*", null));

		file("abc/recv/Q1.txt", "new");
		file("abc/bak/Q1.txt", "kept");
		// With a Q1.txt already in bak and the source locked, the move must throw and leave both
		// files as they were.
		try (RandomAccessFile held = new RandomAccessFile(dir.resolve("abc/recv/Q1.txt").toFile(), "rw"); FileLock lock = held.getChannel().lock()) {
			assertThrows(HiException.class, () -> HiFileSystem.move(recv, "Q.txt"));
		}
		assertEquals("new kept", read("abc/recv/Q1.txt") + " " + read("abc/bak/Q1.txt"));
	}

	@Test
	void mergesJoinTheListedFilesAndTheXmlFiles() throws Exception {
		String path = file("m/a.txt", "a");
		file("m/b.txt", "b");
		file("m/ab.txt", "an older, longer merge");
		file("m/out.txt", "an older, longer merge");
		file("m/x1.XML", "<x1/>");
		file("m/x2.XML", "<x2/>");
		ArrayList<Object> list = new ArrayList<Object>();
		for (String name : new String[] { "a.txt", "missing.txt", "b.txt" }) {
			HiFilCtlPra pra = new HiFilCtlPra();
			pra.setLclNm(name);
			list.add(pra);
		}
		// Joins the listed files in list order, skipping the missing one, and replaces the longer
		// old ab.txt entirely rather than overwriting only its start.
		assertEquals(0, HiVfsUtils.mergeMultiFilToOne(path, list, "ab.txt"));
		assertEquals("ab", read("m/ab.txt"));
		// Joins the XML files into out.txt, whose longer old content is likewise replaced; folder
		// listing order is not fixed, so either order passes.
		HiVfsUtils.mergePathFileByFilter(path, "XML");
		assertTrue(read("m/out.txt").equals("<x1/><x2/>") || read("m/out.txt").equals("<x2/><x1/>"), read("m/out.txt"));
	}

	@Test
	void findsFilesByPatternDateTokenAndModificationDay() throws Exception {
		String today = new SimpleDateFormat("yyyyMMdd").format(new Date());
		String path = file("f/R" + today + ".txt", "t");
		file("f/R20000101.txt", "o");
		file("f/RX.dat", "d");
		// Backdates this file so that only it falls on the day its name carries, which the lookup
		// by day string below relies on.
		Files.setLastModifiedTime(dir.resolve("f/R20000101.txt"), FileTime.fromMillis(946728000000L));
		// {D} stands for today's yyyyMMdd, so only today's name matches.
		assertEquals(List.of("R" + today + ".txt"), HiVfsUtils.findFilesByRegx(path, "R{D}.txt"));
		// Lists come back in no fixed order, so they are sorted before comparing.
		assertEquals(List.of("R20000101.txt", "R" + today + ".txt"), sorted(HiVfsUtils.findFilesByRegx(path, "R*.txt")));
		// A Date selects by modification day: the two files just written match and the backdated
		// one does not, while R* matches any extension.
		assertEquals(List.of("R" + today + ".txt", "RX.dat"), sorted(HiVfsUtils.findFilesByDate(path, "R*", new Date())));
		assertEquals(List.of("R20000101.txt"), HiVfsUtils.findFilesByDate(path, "R*", "20000101"));
		// A null date applies no day filter, and R?*.* matches all three names.
		assertEquals(3, HiVfsUtils.findFilesByDate(path, "R?*.*", null).size());
	}
}
