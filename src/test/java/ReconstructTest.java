/*
 * Exercises the visualizer end to end: each windowed test builds Reconstruct from command-line
 * options, then drives its buttons, text fields and slider on the Swing event thread, and reads
 * results back from the message area and the Controller's fields. Runs launch the solver as a
 * child process from an executable string, here java on stubs/Solver.java, so tests that start one
 * poll the message area until an expected line appears. The last tests call Controller methods
 * directly on a windowless Controller whose grid fields they set by hand. The field r holds each
 * test's instance so that close can stop any run and dispose of the window after every test.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.io.StringReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;
import javax.swing.AbstractButton;
import javax.swing.JFileChooser;
import javax.swing.JSlider;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * One test a job of the visualizer, built as main builds it and driven through its own buttons,
 * with stubs/Solver.java as the solver; then the rules the jobs rest on.
 */
class ReconstructTest
{
    static final String SAMPLE = "stubs/sample.png";
    /**
     * The same string is expected to appear unchanged in the executable field, as the first test
     * checks.
     */
    static final String SOLVER = "java stubs/Solver.java";

    /**
     * Left null by the tests that use bare, which is why close checks it.
     */
    Reconstruct r;

    @AfterEach
    void close()
    {
        if (r != null && r.view != null)
        {
            // Stop ends the running solver's process, as stopEndsTheChildAndStartWorksAgain
            // checks, so no child keeps running into the next test.
            r.controller.stop();
            r.view.dispose();
        }
    }

    /**
     * Depth-first search that returns the first match or null. When text is given, the match is
     * cast to AbstractButton and its label must equal text exactly, so text should only be passed
     * with a button type; with null text the first instance of type in the tree is taken, which is
     * how the slider and a dialog's JFileChooser are found.
     */
    static <T extends Component> T find(Container c, Class<T> type, String text)
    {
        for (Component child : c.getComponents())
        {
            if (type.isInstance(child) && (text == null || text.equals(((AbstractButton)child).getText())))
                return type.cast(child);
            if (child instanceof Container)
            {
                T found = find((Container)child, type, text);
                if (found != null) return found;
            }
        }
        return null;
    }

    void click(String text) throws Exception
    {
        AbstractButton b = find(r.view, AbstractButton.class, text);
        // doClick fires the action listeners synchronously, so whatever they do on the event
        // thread is done when this returns; a run they start elsewhere is not waited for.
        SwingUtilities.invokeAndWait(b::doClick);
    }

    void type(int param, String text) throws Exception
    {
        // From the first test the field order is seed 0, pieceSize 1, file 2, redness 3.
        SwingUtilities.invokeAndWait(() -> r.view.params[param].setText(text));
    }

    /** Waits until the message area holds text, and returns all of it. */
    String waitFor(String text) throws Exception
    {
        // 600 polls 100 ms apart allow about a minute; on timeout the failure shows the whole
        // message text.
        for (int i = 0; i < 600; ++i)
        {
            String all = r.view.err.getText();
            if (all.contains(text)) return all;
            Thread.sleep(100);
        }
        fail("no \"" + text + "\" in: " + r.view.err.getText());
        return null;
    }

    /** A Controller with no window and no run: -novis without -exec stops start-up after it. */
    static Reconstruct.Controller bare()
    {
        return new Reconstruct(new String[]{"-novis"}).controller;
    }

    @Test
    void startShowsTheScrambledPictureAndTheFields() throws Exception
    {
        r = new Reconstruct(new String[]{"-file", SAMPLE, "-pieceSize", "20", "-seed", "3", "-exec", SOLVER});
        assertTrue(r.view.isVisible());
        // The slider starts at 80, the bottom of its linear part.
        assertEquals(80, find(r.view, JSlider.class, null).getValue());
        for (String b : List.of("Generate Map", "New Parameters and Map", "Start Simulation", "Stop Simulation", "Select Executable"))
            assertNotNull(find(r.view, AbstractButton.class, b), b);
        // Redness 50 is expected here although no option set it.
        assertEquals(List.of("3", "20", SAMPLE, "50"), List.of(r.view.params[0].getText(), r.view.params[1].getText(), r.view.params[2].getText(), r.view.params[3].getText()));
        assertEquals(SOLVER, r.view.fileName.getText());

        BufferedImage sample = ImageIO.read(new File(SAMPLE));
        Reconstruct.Controller c = r.controller;
        assertEquals(300, c.image2.getWidth());
        // With 20-pixel pieces and 15 columns, 150 pieces mean 10 rows, a 300 by 200 picture.
        assertEquals(150, c.columns * c.rows);
        int q = 0;
        while (c.currentPieceLocations.get(q) == q) ++q;
        int from = c.currentPieceLocations.get(q);
        // A piece's top-left pixel lies at column from % 15 and row from / 15, times 20: piece 17
        // starts at (40, 20). A misplaced piece shows with red raised by redness and capped at
        // 255.
        int red = Math.min(255, (sample.getRGB(from % 15 * 20, from / 15 * 20) >> 16 & 0xFF) + 50);
        assertEquals(red, c.image2.getRGB(q % 15 * 20, q / 15 * 20) >> 16 & 0xFF);
    }

    @Test
    void optionsSetTheRunAndTheWindow() throws Exception
    {
        // With an executable that cannot start, -go is expected to end the run at once with the
        // communication message.
        r = new Reconstruct(new String[]{"-file", SAMPLE, "-pieceSize", "30", "-redness", "70", "-drop",
            "-width", "640", "-height", "480", "-speed", "40", "-exec", "no-such-solver", "-go"});
        waitFor("Simulation over because communication between the visualizer and your process ended.");
        assertTrue(r.controller.drop());
        assertEquals(new Dimension(640, 480), r.view.getSize());
        assertEquals("70", r.view.params[3].getText());
        // At 30 pixels the same 300 by 200 area gives 10 columns by 6 rows.
        assertEquals(60, r.controller.columns * r.controller.rows);

        // -speed 40 gives the pause that the slider gives at 40.
        int pause = r.controller.ST;
        JSlider slider = find(r.view, JSlider.class, null);
        // Moving to 0 first makes 40 a real change; a slider fires no change event when set to its
        // current value.
        SwingUtilities.invokeAndWait(() -> { slider.setValue(0); slider.setValue(40); });
        assertEquals(pause, r.controller.ST);
    }

    @Test
    void optionMistakesOpenAndRunNothing()
    {
        PrintStream err = System.err;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Both constructions below report on System.err, so it is captured and restored in finally
        // even when an assertion fails.
        System.setErr(new PrintStream(out, true));
        try
        {
            assertNull(new Reconstruct(new String[]{"-nosuch", "1", "-file", SAMPLE}).view);
            assertTrue(out.toString().contains("Invalid parameters"));

            Reconstruct novis = new Reconstruct(new String[]{"-novis", "-file", SAMPLE});
            // With -novis and no -exec no runner is started.
            assertNull(novis.controller.current);
            assertTrue(out.toString().contains("You must specify the executable when using -novis"));
        }
        finally
        {
            System.setErr(err);
        }
    }

    @Test
    void generateMapRebuildsFromTheFields() throws Exception
    {
        r = new Reconstruct(new String[]{"-file", SAMPLE, "-pieceSize", "20", "-seed", "3", "-exec", SOLVER});
        // Copied so the first map survives whatever the next generation does to the list.
        List<Integer> first = new ArrayList<>(r.controller.currentPieceLocations);
        click("Generate Map");
        // The same seed yields the same map.
        assertEquals(first, r.controller.currentPieceLocations);

        type(0, "4");
        click("Generate Map");
        assertNotEquals(first, r.controller.currentPieceLocations);

        // A bad pieceSize stops the reading there: file and redness keep their old values.
        type(1, "x");
        type(2, "other.png");
        type(3, "9");
        click("Generate Map");
        // Field 1 holds "x", so none of the three values is taken.
        assertEquals(20, r.controller.pieceSize);
        assertEquals(SAMPLE, r.controller.file);
        assertEquals(50, r.controller.redness);

        // A piece larger than the picture and an unreadable file are each expected to leave a
        // one-piece grid whose first pixel is black.
        for (String[] fields : new String[][]{{"500", SAMPLE}, {"20", "no-such.png"}})
        {
            type(1, fields[0]);
            type(2, fields[1]);
            click("Generate Map");
            assertEquals(1, r.controller.columns * r.controller.rows, fields[1]);
            assertEquals(0, r.controller.image2.getRGB(0, 0) & 0xFFFFFF);
        }
    }

    @Test
    void newParametersDrawAFreshSeedEachPress() throws Exception
    {
        r = new Reconstruct(new String[]{"-file", SAMPLE, "-seed", "3", "-exec", SOLVER});
        List<String> seeds = new ArrayList<>(List.of("3"));
        List<List<Integer>> maps = new ArrayList<>(List.of(new ArrayList<>(r.controller.currentPieceLocations)));
        for (int press = 0; press < 2; ++press)
        {
            click("New Parameters and Map");
            // Each press is expected to put a seed not seen before into field 0 and to give a new
            // map.
            assertFalse(seeds.contains(r.view.params[0].getText()), seeds + " " + r.view.params[0].getText());
            assertFalse(maps.contains(r.controller.currentPieceLocations));
            // Drawn pieceSizes come from 10, 20 and 30.
            assertTrue(List.of("10", "20", "30").contains(r.view.params[1].getText()));
            assertEquals(r.controller.pieceSize, Integer.parseInt(r.view.params[1].getText()));
            seeds.add(r.view.params[0].getText());
            maps.add(new ArrayList<>(r.controller.currentPieceLocations));
        }

        // A seed typed since the last press is kept, and the map is the one generate(true, 77)
        // builds.
        type(0, "77");
        click("New Parameters and Map");
        assertEquals("77", r.view.params[0].getText());
        List<Integer> typed = new ArrayList<>(r.controller.currentPieceLocations);
        r.controller.generate(true, 77);
        assertEquals(typed, r.controller.currentPieceLocations);

        // Once Generate Map has used the typed seed, the next press draws a fresh one again.
        type(0, "5");
        click("Generate Map");
        click("New Parameters and Map");
        assertNotEquals("5", r.view.params[0].getText());
    }

    @Test
    void startRunsTheSolverToTheEnd() throws Exception
    {
        r = new Reconstruct(new String[]{"-file", SAMPLE, "-pieceSize", "30", "-speed", "100", "-exec", SOLVER});
        click("Start Simulation");
        // Solver exits once every flag is 1, so the last count is 0 of 60.
        String all = waitFor("Incorrect pieces: 0 / 60");
        assertTrue(all.contains("Solver: answer 1, "), all);
        // After Solver exits no further answer arrives, which ends the run with this message.
        assertTrue(all.contains("Ending simulation because I didn't receive a valid sequence"), all);
        assertTrue(all.contains("Simulation over\n") && all.contains("Guesses so far: "), all);
        // At the end each slot holds its own piece.
        for (int q = 0; q < 60; ++q) assertEquals(q, r.controller.currentPieceLocations.get(q));

        SwingUtilities.invokeAndWait(() -> r.view.fileName.setText("no-such-solver"));
        click("Start Simulation");
        waitFor("Simulation over because communication between the visualizer and your process ended.");
    }

    @Test
    void stopEndsTheChildAndStartWorksAgain() throws Exception
    {
        r = new Reconstruct(new String[]{"-file", SAMPLE, "-pieceSize", "30", "-speed", "30", "-exec", SOLVER});
        click("Start Simulation");
        waitFor("Solver: answer 1, ");
        // Kept before Stop, which sets current to null.
        Reconstruct.Controller.Runner run = r.controller.current;
        click("Stop Simulation");
        assertNull(r.controller.current);
        assertFalse(run.pr.isAlive());
        // Waits up to 20 seconds for the runner thread itself to finish.
        run.join(20000);
        assertFalse(run.isAlive());

        // The first run used -speed 30 so it was still going at Stop; the second uses 100, as the
        // other finishing runs do.
        SwingUtilities.invokeAndWait(() -> find(r.view, JSlider.class, null).setValue(100));
        click("Start Simulation");
        waitFor("Incorrect pieces: 0 / 60");
    }

    /** Presses Select Executable and answers the chooser: approves file, or cancels when null. */
    void choose(File file) throws Exception
    {
        AbstractButton b = find(r.view, AbstractButton.class, "Select Executable");
        // invokeLater, because the modal chooser would block an invokeAndWait until closed, and
        // this thread must answer it.
        SwingUtilities.invokeLater(b::doClick);
        JFileChooser chooser = null;
        // Polls up to 20 seconds for another showing window holding a JFileChooser.
        for (int i = 0; i < 200 && chooser == null; ++i)
        {
            Thread.sleep(100);
            for (Window w : Window.getWindows())
                if (w.isShowing() && w != r.view) chooser = find(w, JFileChooser.class, null);
        }
        JFileChooser fc = chooser;
        SwingUtilities.invokeAndWait(() -> {
            if (file == null) fc.cancelSelection();
            else { fc.setSelectedFile(file); fc.approveSelection(); }
        });
        // Returns only after the event thread has passed the answer, by which time the button's
        // handling of the chosen file is expected to be done.
        SwingUtilities.invokeAndWait(() -> {});
    }

    @Test
    void selectExecutableSetsWhatStartRuns() throws Exception
    {
        Path script = Files.createTempFile("solver", ".sh");
        // A shell script wrapping java on Solver gives the chooser one executable file to select.
        Files.writeString(script, "#!/bin/sh\nexec java " + new File("stubs/Solver.java").getAbsolutePath() + "\n");
        script.toFile().setExecutable(true);
        // Starting with an executable that cannot run shows that the chosen file is what Start
        // then runs.
        r = new Reconstruct(new String[]{"-file", SAMPLE, "-pieceSize", "30", "-speed", "100", "-exec", "no-such-solver"});

        choose(null);
        // Cancelling leaves the executable as it was.
        assertEquals("no-such-solver", r.view.fileName.getText());

        choose(script.toFile());
        assertEquals(script.toString(), r.view.fileName.getText());
        assertEquals(script.toString(), r.controller.process);
        click("Start Simulation");
        waitFor("Incorrect pieces: 0 / 60");
        Files.delete(script);
    }

    @Test
    void sliderSetsThePause() throws Exception
    {
        r = new Reconstruct(new String[]{"-file", SAMPLE, "-exec", SOLVER});
        JSlider slider = find(r.view, JSlider.class, null);
        // 79 is the top of the exponential part, 80 the bottom of the linear one; the slider starts at 80.
        for (int[] p : new int[][]{{79, 21}, {80, 20}})
        {
            SwingUtilities.invokeAndWait(() -> slider.setValue(p[0]));
            assertEquals(p[1], r.controller.ST, "slider at " + p[0]);
        }
    }

    @Test
    void novisRunsWithoutAWindowAndEnds() throws Exception
    {
        // A separate JVM from target/classes; stderr is merged into stdout so every message is
        // read from one stream.
        Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", "target/classes", "Reconstruct",
            "-novis", "-exec", SOLVER, "-file", SAMPLE, "-pieceSize", "30").redirectErrorStream(true).start();
        // A run that never ends fails here after 60 seconds.
        assertTrue(p.waitFor(60, TimeUnit.SECONDS));
        String out = new String(p.getInputStream().readAllBytes());
        assertTrue(out.contains("Simulation over\n") && out.contains("Guesses so far: "), out);
        assertTrue(out.contains("Incorrect pieces: 0 / 60"), out);
    }

    @Test
    void verifyFlagsThePiecesThatBelongInTheirSlots()
    {
        Reconstruct.Controller c = bare();
        c.rows = 2;
        c.columns = 2;
        // The expected flags follow the rule that slot s is right when
        // originalPieceLocations.get(answer[s]) == s: for {3, 1, 0, 2}, slot 0 gives get(3) = 1,
        // wrong, while slot 2 gives get(0) = 2, right.
        c.originalPieceLocations = new ArrayList<>(List.of(2, 0, 3, 1));
        assertArrayEquals(new int[]{1, 1, 1, 1}, c.verify(new int[]{1, 3, 0, 2}));
        assertEquals(0, c.wrong);
        assertArrayEquals(new int[]{0, 0, 1, 1}, c.verify(new int[]{3, 1, 0, 2}));
        assertEquals(2, c.wrong);
    }

    @Test
    void rebufferCropsCentredAndTintsOnlyMisplacedPieces()
    {
        Reconstruct.Controller c = bare();
        // 10x6 cut into 4-pixel pieces: 2 columns, 1 row, a crop of 8x4 starting at (1, 1).
        c.image = new BufferedImage(10, 6, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 10; ++x)
            for (int y = 0; y < 6; ++y) c.image.setRGB(x, y, 240 << 16 | x << 8 | y);
        c.pieceSize = 4;
        c.columns = 2;
        c.rows = 1;
        c.image2 = new BufferedImage(8, 4, BufferedImage.TYPE_INT_RGB);
        c.pixels = new int[32];

        c.currentPieceLocations = new ArrayList<>(List.of(0, 1));
        c.rebuffer();
        // The crop starts at ((10 - 8) / 2, (6 - 4) / 2) = (1, 1), so slot 0's top-left comes from
        // source (1, 1).
        assertEquals(240 << 16 | 1 << 8 | 1, c.image2.getRGB(0, 0) & 0xFFFFFF);
        // pixels holds the pieces 16 values each, so index 16 is slot 1's first pixel, from source
        // (4 + 1, 1).
        assertEquals(240 << 16 | 5 << 8 | 1, c.pixels[16]);

        c.currentPieceLocations = new ArrayList<>(List.of(1, 0));
        c.rebuffer();
        // Piece 1 now sits in slot 0 and is tinted: 240 + 50 is capped at 255; pixels stays
        // untinted.
        assertEquals(255 << 16 | 5 << 8 | 1, c.image2.getRGB(0, 0) & 0xFFFFFF);
        assertEquals(240 << 16 | 1 << 8 | 1, c.pixels[16]);

        c.redness = -300;
        c.rebuffer();
        // The pieces are still swapped, and 240 - 300 is clamped at 0.
        assertEquals(5 << 8 | 1, c.image2.getRGB(0, 0) & 0xFFFFFF);
    }

    @Test
    void nextReadsAWholeAnswerOrNull() throws Exception
    {
        Reconstruct.Controller c = bare();
        c.rows = 1;
        c.columns = 3;
        Reconstruct.Controller.Runner runner = c.new Runner();
        // The three numbers of a 1 by 3 grid may span lines; too few before the end, or a token
        // that is not a number, give null.
        runner.input = new BufferedReader(new StringReader("2\n0 1\n"));
        assertArrayEquals(new int[]{2, 0, 1}, runner.next());
        runner.input = new BufferedReader(new StringReader("2 0\n"));
        assertNull(runner.next());
        runner.input = new BufferedReader(new StringReader("2 x 1\n"));
        assertNull(runner.next());
    }
}
