/*
 * Animates and draws one small map actor whose behaviour depends on kind: kind 0 moves among idle,
 * a looping flight and a short hop, kind 1 alternates idle with a frame-cycling state, and kinds 2
 * and 3 just loop frames. update runs once per tick and picks the frame, state and visibility.
 * draw then renders that frame through RoleSprites.roleGroups at a map position converted by
 * MapView. State changes go through setState, which resets tick and angle so each state counts its
 * timing from entry. Only kind 0 moves: its flight offsets the drawn position through Trig, and
 * its hop shifts baseY.
 */
package app.effect;

import app.game.GameCanvas;
import app.game.map.MapView;
import app.game2.MazeGame;
import app.game2.Trig;

public final class ActorSprite {
    /**
     * Flight phase passed to Trig in draw; kind 0 sweeps it upward from 90 to 450 while flying.
     */
    private int angle;
    private int frame;
    private boolean visible;
    /**
     * Updates since the last state change; setState zeroes it and update increments it at its very
     * end.
     */
    private int tick;
    /**
     * Horizontal and vertical flight scales; the constructor draws range from 40–50, while each
     * new flight in setState(0) redraws it from 40–80.
     */
    private int range;
    private int amplitude;
    private int baseY;
    private byte kind;
    private byte state; // animation state, changed through setState
    private int baseX;

    /**
     * Kind 0 starts idle with flight scales chosen here; kinds 1 to 3 start in state 1, and any
     * other kind stays in state 0, which update never animates, so it keeps frame 0.
     */
    public ActorSprite(byte type, int startX, int startY) {
        this.kind = type;
        this.baseX = startX;
        this.baseY = startY;
        switch (this.kind) {
            case 0:
                this.setState((byte) 1);
                this.amplitude = GameCanvas.randomRange(20, 30);
                this.range = GameCanvas.randomRange(40, 50);
                this.angle = 90;
                break;
            case 1:
            case 2:
            case 3:
                this.setState((byte) 1);
                break;
            default:
                break;
        }
    }

    /**
     * Only state 0 rerolls the flight scales; states 0, 1 and 2 put angle back at 90, and every
     * state resets tick.
     */
    private void setState(byte newState) {
        this.state = newState;
        this.tick = 0;
        switch (newState) {
            case 0:
                this.amplitude = GameCanvas.randomRange(20, 30);
                this.range = GameCanvas.randomRange(40, 80);
            // Case 0 falls through to case 1, so a new flight also restarts angle at 90.
            case 1:
            case 2:
                this.angle = 90;
                break;
            default:
                break;
        }
    }

    public final void update() {
        // Zeroed first, so any kind and state pair without a case below draws frame 0.
        this.frame = 0;
        switch (this.kind) {
            case 0:
                switch (this.state) {
                    case 0:
                        // Flight alternates frames 848 and 849, switching every two ticks.
                        this.frame = 848 + (this.tick / 2) % 2;
                        // From 90 at 12 per tick, angle passes 450 on the 31st update (90+12*31 =
                        // 462) and is clamped. One flight therefore sweeps a span of 360.
                        this.angle += 12;
                        if (this.angle > 450) {
                            this.angle = 450;
                            this.setState((byte) 1);
                        }
                        // While MazeGame.inRange places angle in the 180–360 band, visible is
                        // false and draw passes 2 instead of 0 as its fourth argument.
                        if (MazeGame.inRange(180, 360, this.angle)) {
                            this.visible = false;
                            break;
                        }
                        this.visible = true;
                        break;
                    case 1:
                        this.frame = 846 + (this.tick / 2) % 2;
                        this.visible = true;
                        // Tick 0 also qualifies, so a freshly constructed kind 0 actor rolls on
                        // its first update, whereas one that enters state 1 during update next
                        // sees tick 1 and first rolls when tick reaches 15.
                        if (this.tick % 15 == 0) {
                            // A result of 1 starts a flight, 2 starts a hop, and any other value
                            // keeps idling.
                            switch (GameCanvas.randomRange(1, 3)) {
                                case 1:
                                    this.setState((byte) 0);
                                    break;
                                case 2:
                                    this.setState((byte) 2);
                                    break;
                                default:
                                    break;
                            }
                        }
                        break;
                    case 2:
                        this.frame = 848 + this.tick % 2;
                        this.visible = true;
                        // Rise and fall use equal-length ranges with offsets 0, 1, 2 and so on, so
                        // whatever bounds inRange includes, the total taken from baseY equals the
                        // total added back and the actor lands where it started; at tick 11 it
                        // returns to idle.
                        if (MazeGame.inRange(0, 3, this.tick)) {
                            this.baseY -= this.tick;
                        }
                        if (MazeGame.inRange(7, 10, this.tick)) {
                            this.baseY += (this.tick - 7);
                        }
                        if (this.tick > 10) {
                            this.setState((byte) 1);
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 1:
                switch (this.state) {
                    case 1:
                        this.frame = 8;
                        // After more than 10 idle ticks it rolls once, and only a result of 1
                        // switches to state 2; tick is zeroed either way, so the next roll comes
                        // 11 updates later.
                        if (this.tick > 10) {
                            if (GameCanvas.randomRange(0, 4) == 1) {
                                this.setState((byte) 2);
                            }
                            this.tick = 0;
                        }
                        break;
                    case 2:
                        // Cycles frames 8, 9 and 10, holding each for two ticks; at each multiple
                        // of 5 it rolls, restarting state 2 on a 2 and returning to idle
                        // otherwise.
                        this.frame = 8 + (this.tick / 2) % 3;
                        if (this.tick % 5 == 0) {
                            switch (GameCanvas.randomRange(1, 3)) {
                                case 2:
                                    this.setState((byte) 2);
                                    break;
                                default:
                                    this.setState((byte) 1);
                                    break;
                            }
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 2:
                switch (this.state) {
                    case 1:
                        // Loops frames 11 and 12, holding each for two ticks.
                        this.frame = 11 + (this.tick / 2) % 2;
                        break;
                    default:
                        break;
                }
                break;
            case 3:
                switch (this.state) {
                    case 1:
                        // Loops frames 2 through 7 at two ticks each; kinds 2 and 3 never leave
                        // state 1.
                        this.frame = 2 + (this.tick / 2) % 6;
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }
        // Runs after any setState above, so a state entered during this update begins the next
        // update at tick 1.
        this.tick++;
    }

    /**
     * Uses the frame and visibility from the last update, so before the first update the actor
     * draws frame 0.
     */
    public final void draw() {
        switch (this.kind) {
            case 0:
                RoleSprites.roleGroups.loadGroup(this.frame);
                // Kind 0 offsets its position by angle through Trig, scaled by range horizontally
                // and by amplitude vertically, with amplitude also subtracted from y.
                RoleSprites.roleGroups.drawGroupFrame(
                        MapView.toScreenX(Trig.cos(this.angle, this.range) + this.baseX),
                        MapView.toScreenY(this.baseY + Trig.sin(this.angle, this.amplitude) - this.amplitude),
                        17, this.visible ? 0 : 2, -1, 100);
                break;
            default:
                // Kinds other than 0 draw at their base position, passing 3 rather than 17 as the
                // third argument and always 0 as the fourth.
                RoleSprites.roleGroups.loadGroup(this.frame);
                RoleSprites.roleGroups.drawGroupFrame(MapView.toScreenX(this.baseX), MapView.toScreenY(this.baseY), 3, 0, -1, 100);
                break;
        }
    }
}
