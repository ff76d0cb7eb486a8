/*
 * Stand-in for the user's solver, so that the visualizer can be tried without one. Start it with
 * `java stubs/Solver.java` (Java's single-file launch), e.g. in the executable field.
 *
 * It speaks the visualizer's protocol: it reads the line "pieceSize columns rows" and every pixel,
 * answers a first arrangement in the order the pieces came, then after each line of flags keeps
 * the pieces whose slots are flagged 1 and moves the others on among the wrong slots. It exits
 * once every flag is 1. One progress line per answer goes to standard error.
 */
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.util.StringTokenizer;

public class Solver
{
    public static void main(String[] args)
        throws IOException
    {
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        StringTokenizer st = new StringTokenizer(in.readLine());
        int pieceSize = Integer.parseInt(st.nextToken());
        int n = Integer.parseInt(st.nextToken()) * Integer.parseInt(st.nextToken());

        // Every pixel is read, so the visualizer is never left blocked on a full pipe; a missing
        // or malformed one ends the solver.
        for (int k = 0; k < n * pieceSize * pieceSize; ++k)
            Integer.parseInt(in.readLine().trim());

        // answer[s] is the number, in the order received, of the piece put into slot s.
        int[] answer = new int[n];
        for (int s = 0; s < n; ++s) answer[s] = s;

        PrintStream out = new PrintStream(System.out, false);
        for (int guess = 1; ; ++guess)
        {
            StringBuilder b = new StringBuilder();
            for (int s = 0; s < n; ++s) b.append(answer[s]).append(s + 1 < n ? ' ' : '\n');
            out.print(b);
            out.flush();

            String flags = in.readLine();
            if (flags == null) return;

            int[] wrong = new int[n];
            int k = 0;
            for (int s = 0; s < n; ++s)
                if (flags.charAt(s) != '1') wrong[k++] = s;
            System.err.println("Solver: answer " + guess + ", " + (n - k) + " of " + n + " pieces in place");
            if (k == 0) return;

            // Each misplaced piece moves on to the next wrong slot, round the end. A slot is
            // flagged 1 only with its own piece in it, so a piece never passes its own slot and
            // reaches it within n answers.
            int last = answer[wrong[k - 1]];
            for (int j = k - 1; j > 0; --j) answer[wrong[j]] = answer[wrong[j - 1]];
            answer[wrong[0]] = last;
        }
    }
}
