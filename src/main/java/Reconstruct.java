/*
 * Runs an external program on a picture-reconstruction puzzle and shows its progress in a Swing
 * window, or on standard output with -novis. Controller.generate loads an image, cuts the largest
 * whole grid of square pieces from its centre, shuffles them with a seeded generator and flattens
 * the shuffled pixels. A Runner thread then starts the program, writes those pixels to its
 * standard input, and loops: it reads a proposed arrangement, scores it slot by slot, redraws, and
 * writes the 0/1 score back. View builds the controls and copies its text fields into the
 * Controller through reflection, and its Vis panel paints the Controller's image2. The piece
 * lists, pixel buffer and images are written by the runner thread and read when painting, and
 * static runlock keeps child sessions one at a time.
 */
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Label;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.awt.image.BufferedImage;
import java.awt.image.PixelGrabber;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Random;
import java.util.StringTokenizer;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JSlider;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Owns one Controller and, unless -novis is given, one View; the constructor creates the
 * Controller first because the View constructor reads its slider and parameter values.
 */
public class Reconstruct
{
    Controller controller;
    View view;
    /**
     * Controller field names in text-field order; generate skips index 0 when copying fields back,
     * because the seed arrives as its argument.
     */
    String[] paramNames = {"seed", "pieceSize", "file", "redness"};
        static Object runlock = new Object(); //only one simulation can run at a time
        static Object movelock = new Object();

        /**
         * Holds the puzzle state and the run settings; View and the constructor's argument loop
         * reach its int and String fields by name through reflection, so renaming a field changes
         * the accepted option and text-field names.
         */
        class Controller
        {
                /**
                 * Command line given to Runtime.exec(String), which splits it on whitespace, so
                 * arguments can follow the executable but cannot themselves contain spaces.
                 */
                String process = "Enter your executable and its arguments here";

                Runner current;
                Random     random;

                /**
                 * Pause in milliseconds after each drawn frame; 0 skips the sleep, and the default
                 * matches slide 80 under the speed mapping (100 - 80 = 20).
                 */
                int        ST         = 20;
                /**
                 * Start value of the speed slider, from 0 to 100.
                 */
                int slide = 80;

                /**
                 * Seed of the last generate call; the New Parameters handler compares the seed
                 * field's text against it to decide whether to draw a fresh seed.
                 */
                int seed = 1;

                

                /**
                 * Loop flag shared by the Runner loop, the stderr reader thread and stop; runTest
                 * sets it and stop clears it.
                 */
                boolean    running;
                /**
                 * Set by -novis: messages go to standard output, and the frame loop neither
                 * repaints nor sleeps.
                 */
                boolean novis;


                /**
                 * Rebuilds the puzzle for seed1: it picks or reads the piece size, loads file,
                 * cuts it into rows by columns pieces and shuffles them. With rand true the piece
                 * size is drawn from POSSIBLE_SIZES; with rand false a nonzero pieceSize is kept
                 * and, when a View exists, pieceSize, file and redness are then reloaded from its
                 * text fields. It must run before newSeed, rebuffer or any paint, since it creates
                 * random, image and image2.
                 */
                public void generate(boolean rand, int seed1){
                    try
                    {
                        // A fresh generator on each call, seeded before its first output, so the
                        // piece size and the shuffle are drawn from seed1.
                        random = SecureRandom.getInstance("SHA1PRNG");
                    }
                    catch(Exception e)
                    {
                        e.printStackTrace();
                    }
                    random.setSeed(seed1);
                    setSeed(seed1);

                    if (rand){
                        pieceSize = POSSIBLE_SIZES[random.nextInt(POSSIBLE_SIZES.length)];
                    }
                    else{
                        if (pieceSize == 0){
                          pieceSize = POSSIBLE_SIZES[random.nextInt(POSSIBLE_SIZES.length)];
                        }else{
                            // Draws and discards one value, so the shuffle below starts at the
                            // same position of the sequence in every branch.
                            random.nextInt(POSSIBLE_SIZES.length);
                        }
                        
                        if (Reconstruct.this.view != null)
                            try{

                                // Starts at 1 because the seed comes in as seed1; a value that
                                // fails to parse ends the loop in the catch, leaving the later
                                // fields as they were.
                                for (int i = 1; i < paramNames.length; ++i){
                                    Field f = getClass().getDeclaredField(paramNames[i]);

                                    // An int field gets an Integer so the reflective set can unbox
                                    // it; the String field file takes the text as it is.
                                    if (f.getType().getName().equals("int")){
                                        f.set(this, new Integer( Reconstruct.this.view.getParam(i)));
                                    }
                                    else {
                                        f.set(this, Reconstruct.this.view.getParam(i));
                                    }


                                }
                            }catch(Exception e){
                                e.printStackTrace();
                            }

                         
                    }

                    


                int[] grabbedPixels = new int[pieceSize * pieceSize];

                try
                {
                    Image image = Toolkit.getDefaultToolkit().getImage(file);

                    // With forceRGB true, getPixels returns default-RGB ints, width times height
                    // of them in row-major order, which is the order the copy loop after this
                    // block walks.
                    PixelGrabber pg = new PixelGrabber(image, 0, 0, image.getWidth(null), image.getHeight(null), true);
                    pg.grabPixels();

                    grabbedPixels = (int[])pg.getPixels();
                    
                    // An image smaller than one piece becomes a single black piece: a zeroed
                    // buffer and a pieceSize-square target, so the grid below comes out 1 by 1.
                    if (image.getWidth(null)<pieceSize || image.getHeight(null)<pieceSize){
                        grabbedPixels = new int[pieceSize*pieceSize];
                        this.image = new BufferedImage(pieceSize, pieceSize, BufferedImage.TYPE_INT_RGB);
                    }else{
                        this.image = new BufferedImage(image.getWidth(null), image.getHeight(null), BufferedImage.TYPE_INT_RGB);
                    }
                }
                catch (Throwable t) {
                    t.printStackTrace();
                }

                // image here is the field, since the local Image ended with the try block; the
                // grabbed pixels are copied into it row by row.
                int index = 0;
                for (int y = 0; y < image.getHeight(null); ++y)
                    for (int x = 0; x < image.getWidth(null); ++x) 
                        image.setRGB(x, y, grabbedPixels[index++]);

                // Integer division drops partial pieces: a 105 by 64 image with pieceSize 10 gives
                // 10 columns and 6 rows, and rebuffer centres the 100 by 60 grid on it. pieceSize
                // must be positive here, or the divisions throw.
                columns = image.getWidth() / pieceSize;
                rows = image.getHeight() / pieceSize;
                // image2 is exactly the grid size; rebuffer redraws it with misplaced pieces
                // tinted, and Vis paints it centred.
                image2 = new BufferedImage(columns*pieceSize, rows*pieceSize, BufferedImage.TYPE_INT_RGB); //save to draw on later

                // currentPieceLocations.get(slot) is the source cell drawn into that slot. Starting
                // from 0..n-1 and shuffling gives a permutation.
                currentPieceLocations = new ArrayList<Integer>(rows*columns);
                for (int i = 0; i < rows*columns; ++i) currentPieceLocations.add(i);
                Collections.shuffle(currentPieceLocations, random);
                
                // A baseline copy: currentPieceLocations changes with every guess, while verify
                // and the update in runTest map reply indices through this unchanged shuffle.
                originalPieceLocations = (ArrayList<Integer>)currentPieceLocations.clone();
                
                // One value per pixel of every piece: 6 pieces of size 10 give 600 values, all
                // sent by writeParams.
                pixels = new int[rows*columns*pieceSize*pieceSize];
                
                rebuffer();
            }

                ArrayList<Integer> currentPieceLocations;
                ArrayList<Integer> originalPieceLocations;
                /**
                 * Source picture in TYPE_INT_RGB; rebuffer reads the pieces from it.
                 */
                BufferedImage image;
                BufferedImage image2;
                /**
                 * Path given to Toolkit.getImage; it can be set by -file or by the file text
                 * field.
                 */
                String file = "";

                int[]      pixels;
                int pieceSize;
                /**
                 * Amount added to the red channel of misplaced pieces, clamped per pixel to
                 * 0..255; a negative value lowers the red instead.
                 */
                int redness = 50;

                /**
                 * guesses counts the loop passes of the current run, and wrong is the number of
                 * slots verify last marked 0; Vis paints both.
                 */
                int rows, columns, guesses, wrong;

                /**
                 * One session with the child process: run performs the session, then destroys the
                 * child and removes its shutdown hook. Each start creates a new Runner, and stop
                 * drops the reference to the previous one.
                 */
                class Runner extends Thread
                {
                        Process pr;
                        BufferedReader input;
                        InputStream error;
                        DataOutputStream os;
                        Thread hook;

                        /**
                         * Sends the header 'pieceSize columns rows' and then every entry of pixels
                         * on its own line, in the slot and row order rebuffer produced. For
                         * pieceSize 10 and a 3 by 2 grid, that is the line '10 3 2' followed by
                         * 600 pixel lines, built first and written in one call.
                         */
                        void writeParams()
                                throws IOException
                        {
                            StringBuffer b = new StringBuffer();

                            b.append(pieceSize).append(' ').append(columns).append(' ').append(rows).append('\n');
                            
                            for (int i = 0; i < pixels.length; ++i)
                                    b.append(pixels[i]).append('\n');
                            
                            os.write(b.toString().getBytes());
                            os.flush();

                        }

                        /**
                         * Reads one reply of rows*columns integers, which may span lines, since a
                         * new line is read whenever the tokenizer runs dry. It returns null at end
                         * of stream, on a non-integer token, or when the stream ends partway,
                         * because readLine's null makes the tokenizer constructor throw. Tokens
                         * left on the last line read are dropped: with 4 slots, the lines '0 1'
                         * and '2 3 9' give [0,1,2,3].
                         */
                        int [] next()
                                throws IOException
                        {
                            try
                            {
                                String line = input.readLine();

                                if (line==null) return null;

                                StringTokenizer st = new StringTokenizer(line);
                                int [] indices = new int[rows*columns];

                                for (int i = 0; i < indices.length; ++i)
                                {
                                    while (!st.hasMoreTokens()) st = new StringTokenizer(input.readLine());
                                    indices[i] = Integer.parseInt(st.nextToken());
                                }

                                return indices;
                            }
                            catch (Exception e)
                            {
                                return null;
                            }
                        }

                        /**
                         * runTest catches its own exceptions, so the cleanup below runs after a
                         * normal end and after a failed session alike.
                         */
                        public void run()
                        {
                                runTest();
                                if (pr != null)
                                        pr.destroy();
                                // The hook is needed only while this child runs. Once the JVM is
                                // shutting down, it can no longer be removed and runs anyway.
                                try
                                {
                                        if (hook != null)
                                                Runtime.getRuntime().removeShutdownHook(hook);
                                }
                                catch (IllegalStateException e)
                                {
                                }
                        }

                        /**
                         * Runs one session: it starts the child, forwards the child's standard
                         * error, sends the puzzle, then loops through reading a reply, scoring it,
                         * applying it, redrawing and writing the score. The loop ends when stop
                         * clears running or a reply is missing; an IOException ends it with a
                         * message, and any other exception, such as an out-of-range index in a
                         * reply, is printed.
                         */
                        public void runTest()
                        {
                                running = true;

                                try
                                {
                                        // stop does not wait for the old Runner thread, so a newly
                                        // started Runner waits here until the previous one has
                                        // left this block.
                                        synchronized(runlock)
                                        {
                                            /*
                                             * Prepare for the run
                                             */

                                            pr = Runtime.getRuntime().exec(getProcess());


                                            // The child's standard output carries the replies, its
                                            // standard error goes to the message area, and its
                                            // standard input receives the puzzle and the scores.
                                            input = new BufferedReader(new InputStreamReader(pr.getInputStream()));
                                            error = pr.getErrorStream();
                                            os = new DataOutputStream(pr.getOutputStream());
                                            
                                            // This is a "shutdown hook", a piece of code that is executed
                                            // when the JVM exits. For instance, if the user
                                            // kills this process. In that case, we need to stop the
                                            // child process so that it doesn't keep running independently.

                                            Runtime.getRuntime().addShutdownHook(hook = new Thread(new Runnable()
                                            {
                                                    public void run()
                                                    {
                                                            pr.destroy();
                                                    }
                                            }));

                                            // Forwards the child's standard error in chunks of up
                                            // to 50000 bytes until end of stream, or until a read
                                            // completes after running is cleared; that last chunk
                                            // is not shown. A newline is added at the end.
                                            new Thread(new Runnable()
                                                    {
                                                            public void run()
                                                            {
                                                                try
                                                                {
                                                                    byte [] msg = new byte [50000];

                                                                        int r;
                                                                        while ( (r = error.read(msg))>0 && running)
                                                                                addMessage(new String(msg, 0, r));

                                                                    addMessage("\n");
                                                                }
                                                                catch (Exception e)
                                                                {
                                                                }
                                                            }
                                                    }).start();

                                            
                                            // guesses is reset for each session and counted before
                                            // each read, so a session that ends on a failed read
                                            // includes that attempt.
                                            guesses = 0;
                                            
                                            // The puzzle is sent once per session, before the
                                            // first reply is read.
                                            writeParams();

                                            while (running){
                                                ++guesses;

                                                int[] next = next();

                                                if(next == null) {
                                                    addMessage("Ending simulation because I didn't receive a valid sequence for verification (pipe closed or invalid format)");
                                                    break;
                                                }

                                                if(next.length!=rows*columns){
                                                    addMessage("Received only "+next.length+" integers for verification");
                                                    break;
                                                }


                                                // verify scores the reply before
                                                // currentPieceLocations changes; both look up reply
                                                // values in originalPieceLocations, not in the
                                                // current arrangement.
                                                int[] verification = verify(next);

                                                for (int i = 0; i < next.length; ++i) {
                                                    // Slot i now shows the source cell that sat at
                                                    // shuffled slot next[i]. With originalPieceLocations
                                                    // [2,0,1], the reply [1,2,0] maps to [0,1,2], every
                                                    // slot shows its own cell, and verify gives 111.
                                                    currentPieceLocations.set(i,originalPieceLocations.get(next[i]));
                                                }

                                                // Rebuilds pixels and image2 from the new
                                                // arrangement; pixels is not sent to the child
                                                // again.
                                                rebuffer();

                                                if (!novis){


                                                // Waits until the frame is painted, unless -drop was
                                                // given; see repaintSim.
                                                view.repaintSim(true);

                                                if (ST != 0)
                                                Thread.sleep(ST);

                                                }

                                                // The score goes back as one digit per slot with no
                                                // separators, then a newline; for 3 slots with only
                                                // slot 1 wrong, that is '101'.
                                                StringBuffer b = new StringBuffer();
                                                for (int i = 0; i < verification.length; ++i)
                                                {
                                                        b.append(verification[i]);
                                                }
                                                b.append('\n');
                                                os.write(b.toString().getBytes());
                                                os.flush();
                                            }




                                            // controller is this same Controller; the local
                                            // Strings shadow the field names guesses and wrong.
                                            String guesses = "Guesses so far: " + controller.guesses + "\n";
                                            String wrong = "Incorrect pieces: " + controller.wrong + " / " + controller.rows*controller.columns + "\n";
                                            addMessage("Simulation over\n");
                                            addMessage(guesses);
                                            addMessage((wrong));
                            

                                        }
                                }
                                catch (IOException ioe)
                                    {
                                        // Writing to the child after it has closed its input
                                        // raises the IOException that ends the session here.
                                        addMessage("Simulation over because communication between the visualizer and your process ended.\n");
                                        addMessage(ioe.getMessage() + "\n");
                                    }
                                catch (Exception e){
                                        e.printStackTrace();

                                }
                        }
                }


                /**
                 * Clears the message area and runs a new Runner on its own thread; it does not
                 * stop an earlier Runner, so the buttons call stop before it.
                 */
                void start(){

                    if (view != null)
                        view.err.setText("");
                    
                        current = new Runner();
                        current.start();
                }

                /**
                 * Clears running, then kills the child and waits for it to exit, so its pipes
                 * close and a next() blocked on a read returns null. The Runner thread is not
                 * joined; it finishes its session on its own, holding runlock until it leaves its
                 * session block.
                 */
                void stop()
                {
                        running = false;
                        if (current != null)
                        {
                                try
                                {
                                        //Stop existing process if any
                                        if (current.pr!=null)
                                        {
                                            current.pr.destroy();
                                            current.pr.waitFor();
                                        }

                                }
                                catch (Exception e)
                                {
                                        e.printStackTrace();
                                }
                                current = null;
                        }
                }

                /**
                 * Draws the next int from the generator made by the last generate call, so
                 * generate must have run first.
                 */
                public int newSeed(){
                    return random.nextInt();
                }

                public void setSeed(int seed){
                    this.seed = seed;
                }



                public int getSeed(){
                    return seed;
                }

                /**
                 * Reads any declared Controller field by name and returns its toString; a missing
                 * name or a null value is printed and gives ERR.
                 */
                public String getParameter(String p){

                    try{
                    java.lang.reflect.Field f = getClass().getDeclaredField(p);

                    return f.get(this).toString();
                    }
                    catch(Exception e){
                        e.printStackTrace();
                        return "ERR";
                    }
                }

                /**
                 * Parses newValue as an int and sets the named field, so only int fields accept
                 * it; any failure is printed and leaves the field unchanged.
                 */
                public void setParameter(String parm, String newValue){
                    try{
                    java.lang.reflect.Field f = getClass().getDeclaredField(parm);

                    f.set(this, Integer.parseInt(newValue));
                    }
                    catch(Exception e){
                        e.printStackTrace();
                    }
                }

                public int getSlide(){
                    return slide;
                }

                public void setSlide( int newslide){
                    slide = newslide;
                }

                /**
                 * The new pause applies from the next frame, since runTest reads ST after each
                 * redraw.
                 */
                public void setPause( int newPause){
                    ST = newPause;
                }

                /**
                 * Sends messages to standard output under -novis and to the View otherwise; the
                 * Runner and stderr threads call it.
                 */
                public void addMessage(String message){
                    if(novis)
                        System.out.print(message);
                    else     
                    view.addMessage(message);


                }

                public void addFatalError(String message){
                    addMessage(message);
                }


                /**
                 * Set by -drop; it makes repaintSim queue repaints instead of waiting for them.
                 */
                boolean drop;

                public boolean drop(){
                    return drop;
                }

                public void setDrop(boolean b){
                    drop = b;
                }



                /**
                 * Marks slot i as 1 when the reply's index i points to the shuffled slot that
                 * holds source cell i, and counts the zeros in wrong. Indices outside 0 to
                 * rows*columns-1 make get throw, which runTest's general catch prints, ending the
                 * session.
                 */
                public int[] verify(int[] indices)
                {
                        wrong = 0;
                        int[] r = new int[rows*columns];
                        for (int i = 0; i < rows*columns; ++i) {
                            r[i] = (originalPieceLocations.get(indices[i]) == i)?1:0;
                            wrong += (1-r[i]);

                        }

                        return r;
                }

                /**
                 * Fills pixels in slot order and redraws image2: slot s takes the piece of source
                 * cell currentPieceLocations.get(s), read from image at that cell's grid position
                 * plus the centring offset. image2 is cleared to black first, so any pixel not
                 * drawn stays black.
                 */
                void rebuffer()
                {
                    // dx and dy are zero or negative: half the leftover width or height, rounded
                    // toward zero and negated. A 105-pixel-wide image with 10 columns of 10 gives
                    // (100 - 105) / 2 = -2, so reading starts 2 pixels in and the last 3 pixel
                    // columns go unused.
                    int dx = (columns*pieceSize-image.getWidth())/2;
                    int dy = (rows*pieceSize-image.getHeight())/2;
                    int index = 0;

                    for (int i = 0; i < image2.getWidth(); ++i){
                        for (int j = 0; j < image2.getHeight(); ++j){
                            image2.setRGB(i, j, 0);
                        }
                    }

                        // pixels is filled piece by piece in slot order, and each piece row by
                        // row: pieceSize*pieceSize values per piece. This is the order writeParams
                        // sends.
                        for (int slot = 0; slot < rows*columns; ++slot) //for piece
                                for (int i = 0; i < pieceSize; ++i)
                                        for (int j = 0; j < pieceSize; ++j) {
                                            // The source cell's column and row come from % and /
                                            // by columns, and subtracting the negative dx moves
                                            // the read into the centred grid.
                                            int x = j + currentPieceLocations.get(slot)%columns * pieceSize - dx;
                                            int y = i + currentPieceLocations.get(slot)/columns * pieceSize - dy;

                                            // Any position outside image is sent as 0 and left
                                            // black in image2.
                                            if (x<0 || y<0 || x>=image.getWidth() || y>=image.getHeight()){
                                                pixels[index++] = 0;
                                            }
                                            else {
                                                // The destination in image2 is the slot's own cell
                                                // with no offset, since image2 is exactly the grid
                                                // size.
                                                int ix = j + slot%columns * pieceSize;
                                                int iy = i + slot/columns * pieceSize;
                                                // Masked to 24 bits, so the shift below yields a red
                                                // value in 0..255.
                                                pixels[index++] = image.getRGB(x, y)&0xFFFFFF;
                                                // Only pieces in their home slot are drawn
                                                // unchanged.
                                                if (slot == currentPieceLocations.get(slot))
                                                    image2.setRGB(ix, iy, pixels[index-1]);
                                                else {
                                                    int red = (pixels[index-1]>>16) + redness;
                                                    if (red>255) red = 255;
                                                    if (red<0) red = 0;
                                                    // Example: 0x336699 with redness 50 gives red 51 +
                                                    // 50 = 101, so 0x656699 is drawn, while pixels keeps
                                                    // the untinted value the child receives.
                                                    image2.setRGB(ix, iy, (pixels[index-1] & 0x00ffff) | red << 16);
                                                }
                                            }
                                        }
                }
        }

        /**
         * The window: a speed slider on top, a split pane with the puzzle panel over the message
         * area in the centre, and the parameter fields, buttons and executable field below. Button
         * handlers run on the Swing thread and call the Controller directly.
         */
        class View
                extends JFrame
                implements WindowListener, ChangeListener
        {


                public void windowActivated(WindowEvent e) {}
                public void windowDeactivated(WindowEvent e) {}
                public void windowOpened(WindowEvent e) {}
                /**
                 * Kills any running child before exiting so it does not outlive the window; the
                 * shutdown hook covers other ways of exiting.
                 */
                public void windowClosing(WindowEvent e)
                {
                        controller.stop();
                        System.exit(0);
                }
                public void windowClosed(WindowEvent e) {}
                public void windowIconified(WindowEvent e) {}
                public void windowDeiconified(WindowEvent e) {}


                /**
                 * Paints a gray background, the Controller's image2 centred, and the two counters
                 * at the top left, reading image2 as the Runner last drew it.
                 */
                class Vis
                        extends JPanel
                {
                        BufferedImage bi = null;

                        int size;

                        public void paint(Graphics g)
                        {
                            Graphics2D g2 = (Graphics2D)g;

                            g2.setColor(Color.gray);

                            g2.fillRect(0, 0, getWidth(), getHeight());

                            g2.drawImage(controller.image2, (getWidth() - controller.image2.getWidth())/2 , (getHeight() - controller.image2.getHeight())/2, null);

                            g2.setFont(new Font(g2.getFont().getName(), Font.PLAIN, 40));
                            // The ascent is the baseline of the first counter line, and twice the
                            // ascent is the baseline of the second.
                            int h = g2.getFontMetrics().getAscent();
                            
                            g2.setColor(Color.black);
                            String guesses = "Guesses so far: " + controller.guesses;
                            String wrong = "Incorrect pieces: " + controller.wrong + " / " + controller.rows*controller.columns;
                            g2.drawString(guesses, 0, h);
                            g2.drawString(wrong, 0, 2*h);
                        }
                }

                Vis sim;
                JScrollPane scroll;
                JTextArea err;
                JSplitPane splitPane;
                JTextField[] params;

                JTextField fileName;


                /**
                 * Builds the layout described on the class; it needs a Controller that has already
                 * run generate, because it reads the slider start value and every parameter
                 * field's value from it.
                 */
                public View(int height)
                {
                        JSlider slider    = new JSlider(JSlider.HORIZONTAL, 0, 100, controller.getSlide());
                        slider.addChangeListener(this);
                        slider.setMajorTickSpacing(20);
                        slider.setMinorTickSpacing(5);
                        slider.setPaintTicks(true);
                        slider.setPaintLabels(true);
                        slider.setBorder(BorderFactory.createEmptyBorder(0, 0, 10, 0));

                        sim        = new Vis();

                        err        = new JTextArea("Standard Error from your program, as well as other messages will appear here");
                        scroll     = new JScrollPane(err);

                        splitPane  = new JSplitPane(JSplitPane.VERTICAL_SPLIT, sim, scroll);
                        // The divider goes height - 300 pixels from the top of the split pane,
                        // which leaves the lower part to the message area.
                        splitPane.setDividerLocation(height - 300);

                        JPanel south = new JPanel();
                        south.setLayout(new BoxLayout(south, BoxLayout.PAGE_AXIS));

                        JLabel speedLabel = new JLabel("Speed");
                        speedLabel.setAlignmentX(Component.CENTER_ALIGNMENT);
                        splitPane.setAlignmentX(Component.CENTER_ALIGNMENT);

                        south.add(speedLabel);
                        south.add(slider);


                        err.setEditable(false);

                        JPanel parameterPanel1 = new JPanel();
                        parameterPanel1.setLayout(new BoxLayout(parameterPanel1,BoxLayout.LINE_AXIS));

                        JPanel parameterPanel2 = new JPanel();
                        parameterPanel2.setLayout(new BoxLayout(parameterPanel2, BoxLayout.LINE_AXIS));

                        params = new JTextField[paramNames.length];

                        for (int i = 0; i < paramNames.length; ++i){
                            // Each field starts with the Controller's current value, so a piece
                            // size chosen at random by the first generate appears here and is
                            // reused by later generate(false) calls.
                            params[i] = new JTextField(controller.getParameter(paramNames[i]));

                            // With four names, params.length/2 is 2, so seed, pieceSize and file
                            // go in the first row and redness in the second.
                            if (i <= params.length/2){
                                parameterPanel1.add(new Label(paramNames[i] + ": "));
                                parameterPanel1.add(params[i]);
                            }else{
                                parameterPanel2.add(new Label(paramNames[i] + ": "));
                                parameterPanel2.add(params[i]);
                            }
                        }

                        parameterPanel1.setAlignmentX(Component.CENTER_ALIGNMENT);
                        parameterPanel2.setAlignmentX(Component.CENTER_ALIGNMENT);


                        JPanel buttonPanel = new JPanel();
                        buttonPanel.setLayout(new BoxLayout(buttonPanel, BoxLayout.LINE_AXIS));


                        JButton generateButton = new JButton("Generate Map");
                        JButton newParametersButton = new JButton("New Parameters and Map");
                        JButton startButton = new JButton("Start Simulation");
                        JButton stopButton = new JButton("Stop Simulation");
                        buttonPanel.add(generateButton);
                        buttonPanel.add(newParametersButton);
                        buttonPanel.add(startButton);
                        buttonPanel.add(stopButton);

                        // Stops any run and rebuilds from the text fields; repaintSim(false)
                        // queues the repaint, because invokeAndWait cannot be called from the
                        // Swing thread this handler runs on.
                        generateButton.addActionListener(new ActionListener() {
                                @Override
                                public void actionPerformed(ActionEvent arg0) {
                                        controller.stop();
                                        controller.generate(false, Integer.parseInt(params[0].getText()));
                                        sim.bi = null;
                                        repaintSim(false);
                                }
                        });
                        newParametersButton.addActionListener(new ActionListener() {
                                @Override
                                public void actionPerformed(ActionEvent arg0) {
                                        controller.stop();

                                        // An unchanged seed field gets a fresh seed from the
                                        // generator, and an edited one is used as typed; either
                                        // way generate(true) draws the piece size and does not
                                        // read the other fields.
                                        if ( controller.getSeed() == Integer.parseInt(params[0].getText()) ){
                                            params[0].setText(String.valueOf(controller.newSeed()));
                                            controller.generate(true, Integer.parseInt(params[0].getText()));
                                        }
                                        else {
                                            controller.generate(true, Integer.parseInt(params[0].getText()));
                                        }
                                        

                                        // Refreshes fields 1 onward from the Controller, which
                                        // replaces any edits to file or redness that
                                        // generate(true) did not read.
                                        for (int i = 1; i < params.length; ++i) {
                                            params[i].setText(controller.getParameter(paramNames[i]));
                                        }
                                        
                                        sim.bi = null;
                                        repaintSim(false);
                                }
                        });


                        // Stops any run, waits 20 ms, rebuilds the puzzle from the fields, queues
                        // a repaint, and then starts a new Runner.
                        startButton.addActionListener(new ActionListener() {
                                @Override
                                public void actionPerformed(ActionEvent arg0) {
                                        controller.stop();
                                        try{
                                        Thread.sleep(20);
                                        }catch(Exception e){
                                            e.printStackTrace();
                                        }

                                        controller.generate(false, Integer.parseInt(params[0].getText()));
                                        
                                        sim.bi = null;
                                        repaintSim(false);
                                        controller.start();
                                }
                        });


                        stopButton.addActionListener(new ActionListener() {
                                @Override
                                public void actionPerformed(ActionEvent arg0) {
                                        controller.stop();
                                }
                        });



                        // Whenever a View exists, the executable text field is used instead of
                        // controller.process; see getProcess.
                        JPanel executablePanel = new JPanel();
                        JButton chooser = new JButton("Select Executable");
                        fileName = new JTextField(controller.process);
                        executablePanel.add(chooser);
                        executablePanel.add(fileName);
                        executablePanel.setLayout(new BoxLayout(executablePanel, BoxLayout.LINE_AXIS));

                        chooser.addActionListener(new ActionListener(){
                                 public void actionPerformed(ActionEvent e){
                                   JFileChooser chooser = new JFileChooser();
                                   // A cancelled dialog leaves both values as they were.
                                   if ( chooser.showOpenDialog(View.this) == JFileChooser.APPROVE_OPTION) {
                                     fileName.setText(chooser.getSelectedFile().getPath());
                                     controller.process = chooser.getSelectedFile().getPath();
                                   }
                                 }
                               });


                        JPanel panel = new JPanel();
                        panel.setLayout(new BoxLayout(panel, BoxLayout.PAGE_AXIS));
                        panel.add(parameterPanel1);
                        panel.add(parameterPanel2);
                        panel.add(buttonPanel);
                        panel.add(executablePanel);

                        add(splitPane, BorderLayout.CENTER);
                        add(south, BorderLayout.NORTH);
                        add(panel, BorderLayout.SOUTH);
                        addWindowListener(this);
                }

                /**
                 * Maps the slider to ST: from 80 up the pause is 100 minus the value (90 gives 10
                 * ms), and below 80 it falls off exponentially from 5000 ms at 0. The -speed
                 * option applies the same mapping.
                 */
                public void stateChanged(ChangeEvent e)
                {
                        JSlider src =  (JSlider) e.getSource();



                        if (src.getValue() >= 80){
                            controller.setPause(100-src.getValue());

                        }else{
                            controller.setPause((int) (5000*Math.pow(0.9333096363135965, src.getValue())));
                        }





                }

                int position;
                /**
                 * Keeps auto-scrolling while the view is at the bottom or still where the last
                 * auto-scroll left it: then the text is appended and scrolled on the Swing thread
                 * while the caller waits. Otherwise position becomes -1 and the text is appended
                 * from the calling thread without scrolling, so only reaching the bottom again
                 * resumes auto-scrolling.
                 */
                void addMessage(final String message)
                {
                        JScrollBar bar = scroll.getVerticalScrollBar();
                        if (!bar.getValueIsAdjusting() && (bar.getValue()+bar.getVisibleAmount()==bar.getMaximum() || bar.getValue() == position))
                        {
                                Runnable runnable = new Runnable()
                                {
                                        public void run()
                                        {
                                                err.append(message);
                                                bar.setValue(position = bar.getMaximum()-bar.getVisibleAmount());
                                        }
                                };
                                try
                                {
                                        javax.swing.SwingUtilities.invokeAndWait(runnable);
                                }
                                catch (Exception e)
                                {
                                        e.printStackTrace();
                                }
                        }
                        else
                        {
                                position = -1;
                                err.append(message);
                        }
                }


                /**
                 * With sure true and no -drop, paints the panel at once on the Swing thread and
                 * blocks the caller until it is done, so every frame appears before the Runner
                 * moves on. Otherwise it only queues a repaint, which Swing may merge, so frames
                 * can be skipped. Callers on the Swing thread must pass false, since invokeAndWait
                 * cannot be used there.
                 */
                void repaintSim(boolean sure)
                {
                        Runnable runnable = new Runnable()
                                {
                                        public void run()
                                        {
                                                sim.paintImmediately(0, 0, sim.getWidth(), sim.getHeight());
                                        }
                                };


                        if  (!sure || controller.drop()){
                            sim.repaint();
                        }
                        else{
                        try
                        {
                                javax.swing.SwingUtilities.invokeAndWait(runnable);
                        }
                        catch (Exception e)
                        {
                                e.printStackTrace();
                        }
                        }
                }

                public String getParam(int i){
                    return params[i].getText();
                }


        }

        /**
         * Piece sizes a random draw may pick; sizes given by argument or text field are not
         * checked against this list.
         */
        protected static final int[] POSSIBLE_SIZES = {10, 20, 30};

        

        /**
         * The text field is read at each start, so a command typed there takes effect without the
         * chooser.
         */
        public String getProcess(){
            if (view != null) return view.fileName.getText();
            else return controller.process;
        }



        /**
         * Keeps controller.process and the field in step; during argument parsing the View does
         * not exist yet, so only the Controller is set.
         */
        public void setProcess(String newProcess) {

            controller.process = newProcess;

            if (view != null) view.fileName.setText(newProcess);



        }


        public static void main(String args[]){
            new Reconstruct(args);
            
        }

        /**
         * Parses the arguments, builds the puzzle, then opens the window and starts a run if
         * asked. Besides the named flags, any other '-name value' pair sets the Controller field
         * of that name when it is an int or a String; an unknown name or a bad number prints
         * 'Invalid parameters' and returns with nothing shown.
         */
        public Reconstruct(String[] args)
        {
            
            int height = 1000;
            int width = 1000;

            boolean autorun = false;

            boolean altered = false;

            controller = new Controller();

            for (int i = 0; i < args.length; ++i)
            {
                // -exec also records that an executable was given, which -novis requires.
                if (args[i].equals("-exec")){
                    altered = true;
                    setProcess(args[++i]);
                }else if (args[i].equals("-drop")){
                    controller.setDrop(true);
                }else if (args[i].equals("-go")){
                    autorun = true;
                }else if (args[i].equals("-novis")){
                    // -novis implies -go, since without a window there is no button to start the
                    // run.
                    autorun = true;
                    controller.novis = true;
                }else if (args[i].equals("-width")){
                    ++i;
                    width = Integer.parseInt(args[i]);
                }else if (args[i].equals("-height")){
                    ++i;
                    height = Integer.parseInt(args[i]);
                }else if (args[i].equals("-speed")){
                    ++i;
                    int value = Integer.parseInt(args[i]);
                    controller.setSlide(value);

                    // Same mapping as View.stateChanged, applied here because the slider's
                    // listener only fires on later changes.
                    if (value >= 80){
                            controller.setPause(100-value);

                    }else{
                            controller.setPause((int) (5000*Math.pow(0.9333096363135965, value)));




                    }


                }else if(args[i].startsWith("-")){
                    String parm = args[i].substring(1);
                    ++i;
                    String value = args[i];

                    try{
                    java.lang.reflect.Field f = controller.getClass().getDeclaredField(parm);

                    // int fields get an Integer and String fields the raw text; for other field
                    // types only the type name is printed.
                    if (f.getType().getName().equals("int")){
                        f.set(controller, new Integer(value));
                    }
                    else if (f.getType().getName().endsWith("String")){
                        f.set(controller, value);
                    }
                    else{
                        System.err.println(f.getType().getName());
                    }
                    }
                    catch(Exception e){
                        System.err.println("Invalid parameters");
                        return;
                    }
                    
                }
                

                
            }

            // Checked only after all arguments are read, so -exec may come before or after -novis.
            if (controller.novis && !altered){
                System.err.println("You must specify the executable when using -novis");
                return;
            }

            // Runs before the View exists, so generate uses the argument values and never the text
            // fields; the View then shows the results.
            controller.generate(false, controller.getSeed());

            if (!controller.novis){
                view = new View(height);

                view.setSize(width, height);
                view.setVisible(true);
            }

            // Starts without calling stop, since no run exists yet.
            if (autorun) {
                controller.start();
            }
        }


}
