/*
 * Tests the k-shortest-paths command-line program by starting it in a separate JVM on the test's
 * own classpath and checking its standard output, error text and exit code. The input is a
 * five-node graph file written to a temporary directory. A last test calls the algorithm in
 * process on parallel edges.
 */
package app.kshortest;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;

import app.graph.CostModel;
import app.graph.EdgeList;
import app.graph.GraphBuilder;
import app.graph.ListCursor;
import app.graph.Node;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class KShortestPathsTest
{
	@TempDir
	Path dir;

	private String[] run(String... args) throws Exception
	{
		// The four extra slots hold the java launcher, "-cp", the current classpath and the main
		// class, so the caller's arguments are copied in from index 4.
		String[] command = new String[args.length + 4];
		command[0] = Path.of(System.getProperty("java.home"), "bin", "java").toString();
		command[1] = "-cp";
		command[2] = System.getProperty("java.class.path");
		command[3] = KShortestPaths.class.getName();
		System.arraycopy(args, 0, command, 4, args.length);
		Process p = new ProcessBuilder(command).start();
		// The result holds standard output, standard error and the exit code as text, in that
		// order.
		String out = read(p.getInputStream());
		String err = read(p.getErrorStream());
		return new String[] {out, err, "" + p.waitFor()};
	}

	private static String read(InputStream in) throws Exception
	{
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		in.transferTo(buffer);
		// Carriage returns are stripped so the expected strings, written with "\n" only, also
		// match on platforms that end lines with "\r\n".
		return buffer.toString().replace("\r", "");
	}

	private String graphFile() throws Exception
	{
		Path file = dir.resolve("g.txt");
		// The file has a count line, then one (source, target, weight) triple per line, as the
		// printed paths echo them. The cycle 1->2->3->1 of weight 3 lets longer walks repeat
		// nodes: 5, then 7, then 5+3=8, 7+3=10, 5+6=11.
		Files.writeString(file, "5\n(0, 1, 1)\n(0, 2, 4)\n(1, 2, 1)\n(2, 3, 1)\n(3, 4, 2)\n(3, 1, 1)\n");
		return file.toString();
	}

	@Test
	void printsPathsCheapestFirstAndRepeatsNodesBeyondTheSimplePaths() throws Exception
	{
		String[] r = run("0", "4", "5", graphFile());
		assertEquals("(0 1 1) (1 2 1) (2 3 1) (3 4 2) 5\n"
				+ "(0 2 4) (2 3 1) (3 4 2) 7\n"
				+ "(0 1 1) (1 2 1) (2 3 1) (3 1 1) (1 2 1) (2 3 1) (3 4 2) 8\n"
				+ "(0 2 4) (2 3 1) (3 1 1) (1 2 1) (2 3 1) (3 4 2) 10\n"
				+ "(0 1 1) (1 2 1) (2 3 1) (3 1 1) (1 2 1) (2 3 1) (3 1 1) (1 2 1) (2 3 1) (3 4 2) 11\n", r[0]);
		assertEquals("0", r[2]);
	}

	@Test
	void printsNothingForAnUnreachableTarget() throws Exception
	{
		// Node 4 has no outgoing edge, so nothing is printed, yet the exit code is still 0.
		String[] r = run("4", "0", "3", graphFile());
		assertEquals("", r[0]);
		assertEquals("0", r[2]);
	}

	@Test
	void wrongArgumentCountPrintsUsageAndExitsWithOne() throws Exception
	{
		String[] r = run("0", "4");
		assertEquals("usage: java KShortestPath <startID> <targetID> <k> <graphfile>\n", r[1]);
		assertEquals("1", r[2]);
	}

	@Test
	void manySidetracksAtOneNodeComeOutInWeightOrder()
	{
		GraphBuilder g = new GraphBuilder();
		Node a = g.createNode(), b = g.createNode();
		CostModel w = g.createEdgeMap();
		// Every weight from 1 to 15 appears once, shuffled, on parallel a->b edges, so each path
		// is a single edge and the k-th path must weigh k.
		int[] weights = {13, 11, 7, 12, 15, 1, 5, 2, 8, 14, 6, 3, 9, 10, 4};
		for (int weight : weights)
			w.set(g.createEdge(a, b), (double) weight);
		ListCursor paths = new KShortestPaths().kShortestPaths(g, w, a, b, 15).cursor();
		for (int expected = 1; expected <= 15; expected++, paths.next())
			assertEquals(expected, w.weightOf(((EdgeList) paths.current()).first()));
	}
}
