package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * MazeGame's room path on the 4x4 grid, for every length the maps use (4..10) and the shortest
 * (3): the walk has distinct cells, each next to the one before in a row or column (never
 * wrapping from one row's end to the next row), plus one branch cell next to a walk cell other
 * than the last; the doors open exactly towards the previous and next walk rooms and to the
 * branch, and move() follows them room by room, into the branch and back.
 */
public class MazeRulesTest {
    private static final String MAZE = "app.game2.MazeGame";
    private static final int[] STEP = {-4, 4, -1, 1};
    private GameDriver game;

    @Test
    public void pathsAreSelfAvoidingWalksWithABranchAndMovesFollowTheDoors() throws Exception {
        game = GameDriver.toTitle();
        for (int length = 3; length <= 10; length++) {
            for (int run = 0; run < 25; run++) {
                game.call(MAZE, "generatePath", new Object[] {new Integer(length)});
                int[] path = (int[]) game.get(MAZE, "path");
                assertEquals(length + 1, path.length);
                for (int i = 0; i < path.length; i++) {
                    assertTrue(path[i] >= 0 && path[i] < 16);
                    for (int j = 0; j < i; j++) {
                        assertTrue(path[i] != path[j]);
                    }
                }
                boolean grown = false;
                for (int i = 0; i < length - 1; i++) {
                    assertTrue(direction(path[i], path[i + 1]) >= 0);
                    grown |= direction(path[i], path[length]) >= 0;
                }
                assertTrue("the branch grows from a walk room before the last", grown);

                assertEquals(0, game.getInt(MAZE, "pathIndex"));
                for (int i = 0; i < length - 1; i++) {
                    doors(path, i);
                    move(direction(path[i], path[i + 1]));
                    assertEquals(i + 1, game.getInt(MAZE, "pathIndex"));
                }
                doors(path, length - 1);
                for (int i = 0; i < length; i++) {
                    int toBranch = direction(path[i], path[length]);
                    if (toBranch >= 0) {
                        game.set(MAZE, "pathIndex", new Integer(i));
                        move(toBranch);
                        assertEquals(length, game.getInt(MAZE, "pathIndex"));
                        doors(path, length);
                        move(direction(path[length], path[i]));
                        assertEquals(i, game.getInt(MAZE, "pathIndex"));
                    }
                }
            }
        }
        game.stop();
    }

    private void move(int direction) throws Exception {
        game.call(MAZE, "move", new Object[] {new Byte((byte) direction)});
    }

    /** The door (0 north, 1 south, 2 west, 3 east) from one cell to the other, or -1 if none. */
    private static int direction(int from, int to) {
        for (int d = 0; d < 4; d++) {
            if (from + STEP[d] == to && (d < 2 || from / 4 == to / 4)) {
                return d;
            }
        }
        return -1;
    }

    /** Room index's doors: open to a path neighbour next in walk order, and between branch and path. */
    private void doors(int[] path, int index) throws Exception {
        boolean[] open = (boolean[]) game.get(MAZE, "neighborOpen");
        int branch = path.length - 1;
        for (int d = 0; d < 4; d++) {
            boolean expected = false;
            for (int j = 0; j < path.length; j++) {
                if (direction(path[index], path[j]) == d) {
                    expected = Math.abs(j - index) == 1 || j == branch || index == branch;
                }
            }
            assertEquals("room " + index + " door " + d, expected, open[d]);
        }
    }
}
