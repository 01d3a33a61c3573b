package src;

/**
 * An actor on a map: the input-driven player (actor 0) or one of the other
 * actors.
 *
 * <p>Positions are fixed point ({@code pixel << 10}). {@code typeId} is the
 * actor's index in {@link #objects}; {@code mapIndex} is the map the actor is
 * on; {@code mode} selects the current behaviour and {@code params[]}
 * parameterises it. {@code moveFlag} bit 0 = moving.</p>
 */
public final class Actor {

    public static Actor[] objects; // all actors (0..29)
    public static Actor player;    // actor 0

    private static MapScene game;

    /**
     * Multiplied by elapsed to give the speed passed to dirVector.
     */
    public static int speedScale = 60;   // movement speed factor

    private static int nearRange;        // distance within which the player picks a nearby actor

    // unit step for each compass direction 0-7
    private static final int[] dirX = { 0, 1, 1, 1, 0, -1, -1, -1 };
    /**
     * The tables run clockwise from up, and directionCode must produce the same numbering.
     */
    private static final int[] dirY = { -1, -1, 0, 1, 1, 1, 0, -1 };

    public static int[] pathBuffer = new int[4];
    public static int[] mapValues = new int[6];
    public static int[] slotValues = new int[4];
    public static int[][] valueTable = new int[5][4];
    public static boolean[][] mapFlags = new boolean[6][4];
    public static int[] actorValues = new int[30];

    // ---------- State ----------

    public int tileX;
    public int tileY;

    /** position in pixels ({@link #posX} and {@link #posY} shifted down by 10). */
    public int pixelX;
    public int pixelY;

    /** fixed-point position (10 fractional bits). */
    public int posX;
    public int posY;

    /** current compass direction 0-7. */
    public int direction;

    /** 0=still, 1=moving. */
    public int moveFlag;

    /** map this actor is on (-1 = none). */
    public int mapIndex;

    /** {@link #updateAll} branches on this. */
    public int typeId;

    /** when set, the player coming near this actor selects choice 5 instead of 2. */
    public boolean persistent;

    /** current animation sequence index. */
    public int sequenceIndex;

    /** time accumulated in the current animation. */
    public int animTime;

    /** current frame index. */
    public int frame;

    /** sprite asset. */
    public Sprite sprite;

    /** 0=input-driven (player), 3=walk to params[0..1], 4=timed wait, 6=idle, 9=keeps its sequence on turning, 10=carries actor 15. */
    public int mode;

    /** mode parameters: [0] and [1] target or timer values, [3] the mode to switch to afterwards. */
    public int[] params = new int[4];

    /** set when a mode-3 walk reaches its target. */
    public boolean arrived;

    /** shared result buffer for {@link #dirVector}. */
    private static int[] dirBuf;

    /** horizontal offset of the collision probes. */
    public static int halfW = 14;

    /** vertical offset of the collision probes. */
    public static int halfH = 7;

    /** collision probe offsets, X part, one per probe. */
    public static int[] offsetX = { 0, halfW, 0, -halfW };

    /** collision probe offsets, Y part, one per probe. */
    public static int[] offsetY = { -halfH, 0, halfH, 0 };

    /** true while actor 4 is in mode 8. */
    public static boolean doorOpen = false;

    // ---------- Construction ----------

    /**
     * Binds the map scene, allocates the direction buffer and creates
     * {@link #objects}.
     */
    public static void init(MapScene scene) {
        game = scene;
        // Only actors strictly closer than 22 px can be picked.
        nearRange = 22;     
        dirBuf = new int[2];
        objects = new Actor[30];
        for (int index = 29; index >= 0; --index) {
            objects[index] = new Actor();
            // typeId must be set before reset, which branches on it; actor 0's reset also places
            // the camera.
            objects[index].typeId = index;
            objects[index].reset();
        }
        player = objects[0];
    }

    // ---------- Per-frame update ----------

    /**
     * Advances every actor on the player's map by {@code elapsed}: player
     * input and nearby-actor selection for actor 0, mode behaviour for
     * actors 0-7 and 11-13, then animation for all of them.
     */
    public static final void updateAll(int elapsed) {
        int index = 0;
        
        Actor actor;
        while (true) {
            if (index >= 30) {
                break;
            }

            actor = objects[index];
            // Only actors on the player's map are updated or animated; the rest keep their state.
            if (actor.mapIndex == game.playerMap) {

                
                switch (actor.typeId) {
                case 0:
                     int moveDirX = 0;
                     int moveDirY = 0;

                    if (actor.mode == 0) {
                        // Left wins over right, and up over down, when both bits of a pair are
                        // set.
                        if ((game.inputFlags & 8) != 0) {
                            --moveDirX;
                        } else if ((game.inputFlags & 4) != 0) {
                            ++moveDirX;
                        }

                        if ((game.inputFlags & 1) != 0) {
                            --moveDirY;
                        } else if ((game.inputFlags & 2) != 0) {
                            ++moveDirY;
                        }
                        
                        
                        if ((moveDirX | moveDirY) != 0) {
                                    actor.moveStep(directionCode(moveDirX, moveDirY), speedScale * elapsed);
                                    
                                } else {
                                    actor.moveFlag = 0;
                                }
                    }
                   
                    // Sequences 0 to 7 are standing and 8 to 15 walking, one per direction.
                    if (actor.moveFlag == 0) {
                        actor.sequenceIndex = 0 + actor.direction;
                    } else if ((actor.moveFlag & 1) != 0) {
                        actor.sequenceIndex = 8 + actor.direction;
                    }
                    
                    // find the nearest enabled actor on the current map
                    int nearestDist = nearRange;
                	int nearestIndex = 0;
                    int distance = 0;

                    for (int other = objects.length - 1; other >= 0; --other) {
                        Actor candidate = objects[other];
                        
            
                        // An actor is enabled by its bit in saveData[0]; actor 6, for example,
                        // needs bit value 64. The candidate must be on game.currentMap, while the
                        // outer test uses game.playerMap.
                        if (candidate.mapIndex == game.currentMap && actor != candidate && (BrakCanvas.saveData[0] & 1 << other) != 0) 
                        {
                            distance = actor.distanceTo(candidate);
                            if (distance < nearestDist) {
                                nearestIndex = other;
                                nearestDist = distance;
                            }
                        }
                    }
                    
                          
                    
                    if (nearestDist < nearRange) 
                    {                       
                    	// A persistent actor always sets choice 5. A plain one sets choice 2
                    	// unless choice 1 or 3 is active, in which case the choice is left alone.
                    	if(game.activeChoice==1 || game.activeChoice==3 || objects[nearestIndex].persistent) 
                    	{
                    		if (objects[nearestIndex].persistent) 
                    		{
                                game.targetIndex = nearestIndex;
                                game.activeChoice = 5;
                            }                    		
                    	
                    	}
                    	else
                    	{
                            game.targetIndex = nearestIndex;
                            game.activeChoice = 2;
                    	}
                        
                    } 
                    else if (game.activeChoice == 2 || game.activeChoice == 5) {
                        game.activeChoice = -1;
                    }
                	                	
              
                    // actor 0 also runs the mode behaviour below
                case 1:
                case 2:
                case 3:
                case 4:
                case 5:
                case 6:
                case 7:
                case 11:
                case 12:
                case 13:
                    // Modes 0 and 2 have no behaviour here, so the player runs this part only
                    // while set to another mode.
                    if (actor.mode == 2 || actor.mode == 0) {
                        break;
                    }
                    if (actor.mode == 3) {
                        int stepX = 0;
                        int stepY = 0;
                        // snap is the pixel length of this frame's step, kept at least 2 so a walk
                        // cannot step back and forth across its target. For example, 60 * 50 >> 10
                        // gives 2.
                        int snap = speedScale * elapsed >> 10;
                        if (snap < 2) {
                            snap = 2;
                        }

                        // An axis within snap is set exactly onto its pixel target, held in
                        // params[0] and params[1].
                        if (Math.abs(actor.pixelX - actor.params[0]) < snap) {
                            actor.setPos(actor.params[0] << 10, actor.posY);
                        } else if (actor.pixelX < actor.params[0]) {
                            stepX = 1;
                        } else if (actor.pixelX > actor.params[0]) {
                            stepX = -1;
                        }

                        if (Math.abs(actor.pixelY - actor.params[1]) < snap) {
                            actor.setPos(actor.posX, actor.params[1] << 10);
                        } else if (actor.pixelY < actor.params[1]) {
                            stepY = 1;
                        } else if (actor.pixelY > actor.params[1]) {
                            stepY = -1;
                        }

                        // Once both axes are on target, the walk ends, the mode switches to
                        // params[3] and arrived is raised.
                        if ((stepX | stepY) != 0) {
                            actor.moveStep(directionCode(stepX, stepY), speedScale * elapsed);
                        } else {
                            actor.moveFlag = 0;
                            actor.mode = actor.params[3];
                            actor.arrived = true;
                        }

                        if (actor.moveFlag == 0) {
                            actor.sequenceIndex = 0 + actor.direction;
                        } else if (actor.moveFlag == 1) {
                            actor.sequenceIndex = 8 + actor.direction;
                        }
                    } else if (actor.mode == 4) {
                        actor.moveFlag = 0;
                        // A negative duration holds params[0] one below it, so the wait never ends
                        // on its own.
                        if (actor.params[1] < 0) {
                            actor.params[0] = actor.params[1] - 1;
                        } else {
                            actor.params[0] += elapsed;
                        }

                        // On expiry the next wait becomes 5000 + randomInt(5000) and the mode is
                        // taken from params[3].
                        if (actor.params[0] >= actor.params[1]) {
                            actor.params[1] = 5000 + BrakCanvas.randomInt(5000);
                            actor.params[0] = 0;
                            actor.mode = actor.params[3];
                        }
                    } else if (actor.mode == 6) {
                        actor.moveFlag = 0;
                        actor.sequenceIndex = 0 + actor.direction;
                    } else if (actor.mode == 0 && actor.typeId != 0) {
                        actor.moveFlag = 0;
                        actor.sequenceIndex = 0 + actor.direction;
                    } else if (actor.mode == 10) {
                        // Actor 15 is placed 3 px right of the carrier and 1.5 times frameWidth[1]
                        // above it, for example 30 px with frameWidth[1] 20. Only its cell
                        // position and tile are written; posX and posY keep their old values.
                        Actor carried = objects[15];
                        carried.pixelX = actor.pixelX + 3;
                        carried.pixelY = actor.pixelY - (actor.sprite.frameWidth[1] + (actor.sprite.frameWidth[1] >> 1));
                        carried.mode = 1;
                        carried.tileX = actor.tileX;
                        carried.tileY = actor.tileY;
                    }
                    break;
                default:
                    break;
                }

                if (actor.typeId == 4) {
                    // This is updated only while actor 4 is on the player's map.
                    doorOpen = actor.mode == 8;
                }

                if (actor.typeId != 0) {
                    // Other actors keep only bit 0, so a walker facing 3 gets sequence 11 & 1 = 1.
                    actor.sequenceIndex &= 1;
                }

                // Actor 7 overrides this: sequence 1 when standing, 3 when moving.
                if (actor.typeId == 7) {
                    if (actor.moveFlag == 0) {
                        actor.sequenceIndex = 1;
                    } else {
                        actor.sequenceIndex = 3;
                    }
                }

                // Actors without a sprite are not animated.
                if (actor.sprite != null) {
                    actor.animTime += elapsed;
                    actor.frame = actor.sprite.getFrameIndex(actor.sequenceIndex, actor.animTime);
                }
            }

            ++index;
        }

    
    }

    /**
     * Maps an {@code (xSign, ySign)} pair to a compass direction 0-7
     * (0 = up, 2 = right, 4 = down, 6 = left, odd values diagonal).
     */
    private static int directionCode(int xSign, int ySign) {
        // Only the signs count, so tryTurn can pass fixed-point offsets; (0, 0) gives 0.
        if (xSign > 0) {
            if (ySign > 0) {
                return 3;
            } else {
                return ySign < 0 ? 1 : 2;
            }
        } else if (xSign < 0) {
            if (ySign > 0) {
                return 5;
            } else {
                return ySign < 0 ? 7 : 6;
            }
        } else {
            return ySign > 0 ? 4 : 0;
        }
    }

    /**
     * Returns the shared {@code int[2]} displacement for moving
     * {@code speed} in direction {@code dir}.
     *
     * <p>Diagonals are scaled by 1024/1448 (about 1/√2); the X part is
     * doubled.</p>
     */
    private static int[] dirVector(int dir, int speed) {
        int stepX = dirX[dir];
        int stepY = dirY[dir];
        // With speed 3000 the shift gives 1,536,000. A cardinal step is then 1500 in Y or 3000 in
        // X, and a diagonal is 1060 in Y and 2120 in X. The doubled X matches the 36 to 18
        // divisors in isSolid.
        speed <<= 9;
        int scaled;
        if (stepX != 0 && stepY != 0) {
            scaled = speed / 1448;
        } else {
            scaled = speed >> 10;
        }

        dirBuf[0] = stepX * scaled << 1;
        dirBuf[1] = stepY * scaled;
       // The buffer is shared, so callers must read it before calling again.
       return dirBuf;
    }

    // ---------- Helpers ----------

    /**
     * Sets the fixed-point position and derives {@code pixelX/pixelY} from it.
     */
    private void setPos(int x, int y) {
        this.posX = x;
        this.posY = y;
        // The arithmetic shift floors, so posX -1 gives pixelX -1.
        this.pixelX = this.posX >> 10;
        this.pixelY = this.posY >> 10;
    }

    /**
     * Places the actor on a map tile, converting the tile to a screen
     * position through {@link MapScene#tileToScreen}.
     */
    public final void setTile(int tx, int ty) {
        this.tileX = tx;
        this.tileY = ty;
        int[] screen = MapScene.tileToScreen(this.tileX, this.tileY);
        // The offsets 18 and 9 are half of the 36 and 18 divisors in isSolid.
        this.setPos(screen[0] + 18 << 10, screen[1] + 9 << 10);
    }

    /**
     * Sets the facing direction and restarts the animation; outside mode
     * {@code 9} the animation sequence follows the direction.
     */
    public final void turnTo(int dir) {
        this.animTime = 0;
        this.direction = dir;
        this.frame = 0;
        // Mode 9 keeps its current sequence. Otherwise the sprite must be set, and a direction
        // past its sequences falls back to 0.
        if (this.mode == 9) {
            return;
        }

        this.sequenceIndex = dir;
        if (this.sequenceIndex >= this.sprite.sequenceMirrored.length) {
            this.sequenceIndex = 0;
        }
    }

    /** Euclidean distance between two actors in pixels. */
    private int distanceTo(Actor other) {
        int dx = this.pixelX - other.pixelX;
        int dy = this.pixelY - other.pixelY;
        // The squares stay within int range while each difference is under 32768 px.
        return BrakCanvas.isqrt(dx * dx + dy * dy);
    }

    // ---------- Init ----------

    private void reset() {
        this.arrived = false;
        // Every actor starts idle in mode 6 and on no map.
        this.mode = 6;
        this.setTile(this.tileX, this.tileY);
        this.mapIndex = -1;
        this.params[0] = 0;
        this.sequenceIndex = 0;
        this.frame = 0;
        this.moveFlag = 0;
        this.direction = 0;
        // Random initial timer for mode 4, plus a random params[2].
        this.params[1] = BrakCanvas.randomInt(5000);
        this.params[2] = BrakCanvas.randomInt(1500);
        this.sprite = null;
        switch (this.typeId) {
        case 0:
            this.mode = 0;
            // The camera is placed relative to the player's cell, offset by midX and midY plus 18.
            MapScene.cameraX = this.pixelX - BrakCanvas.midX - 18;
            MapScene.cameraY = this.pixelY - BrakCanvas.midY - 18;
            break;
        case 6:
            // A persistent actor makes the player's proximity check choose 5.
            this.persistent = true;
            break;
        case 10:
            this.persistent = true;
            break;
        case 15:
            this.persistent = false;
            break;
        default:
            break;
        }
    }

    /**
     * Assigns sprites: actors 0, 11 and 12 use the scene's brak animation,
     * actor 13 shares actor 1's sprite.
     */
    public static final void assignSprites() {
        for (int index = 0; index < 30; ++index) {
            Actor actor = objects[index];
            if (actor != null) {
                switch (index) {
                case 0:
                case 11:
                case 12:
                    actor.sprite = game.brakAnim;
                    break;
                case 13:
                    // Copies the reference actor 1 holds at this moment, so actor 1's sprite must
                    // be assigned first.
                    actor.sprite = objects[1].sprite;
                    break;
                default:
                    break;
                }
            }
        }
    }

    // ---------- Animation ----------

    /**
     * Moves the actor to map {@code map}, placing it on the tile of the
     * matching entry in that map's {@code mapScripts} (entry id {@code id},
     * and column 6 equal to {@code variant} unless it is -1).
     */
    public final void placeOnMap(int map, int id, int variant) {
        // Actors 0 to 5 restart their animation when changing map; mapIndex still holds the old map at
        // this test.
        if (this.mapIndex != map
            && (this.typeId == 0 || this.typeId == 1 || this.typeId == 4 || this.typeId == 2 || this.typeId == 3 || this.typeId == 5)) {
            this.turnTo(this.direction);
        }

        int entry;
        // Searches from the last entry back, so the highest-index match wins; variant -1 accepts
        // any column 6.
        for (entry = game.mapScripts[map].length - 1;
                entry >= 0
                        && (
                            game.mapScripts[map][entry][0] != id
                                || variant != -1 && variant != game.mapScripts[map][entry][6]
                        );
                --entry) {
        }

        // No match leaves the map and tile as they were, though moveFlag is still cleared.
        if (entry != -1) {
            this.mapIndex = map;
            this.setTile(game.mapScripts[map][entry][1], game.mapScripts[map][entry][2]);
        }

        this.moveFlag = 0;
    }

    // ---------- Movement ----------

    /**
     * Moves the actor one step in {@code dir}.
     *
     * <p>If the way is clear (or the actor is in mode 3) it advances and
     * faces {@code dir}. Otherwise a diagonal stops, while a cardinal
     * direction tries to slide sideways through {@link #tryTurn}.</p>
     */
    private void moveStep(int dir, int speed) {
        int[] step = dirVector(dir, speed);
        // Mode 3 walks ignore collisions.
        if (this.blocked(step[0], step[1]) && this.mode != 3) {
            // A blocked diagonal stops, while a blocked cardinal slides. If both slides fail,
            // moveFlag and direction keep their previous values.
            if ((dir & 1) != 0) {
                this.moveFlag = 0;
            } else {
            	int turned = this.tryTurn(dir, speed);
                if (turned != -1) {
                    this.direction = turned;
                    this.moveFlag = 1;
                }
            }
        } else {
            this.setPos(this.posX + step[0], this.posY + step[1]);
            this.moveFlag = 1;
            this.direction = dir;
        }

        // The tile is recomputed even when the actor did not move.
        int[] tile = MapScene.screenToTile(this.pixelX, this.pixelY);
        this.tileX = tile[0];
        this.tileY = tile[1];
    }

    /**
     * Probes the four offsets around the position moved by {@code (dx, dy)}
     * and returns {@code true} as soon as one lands on a tile whose flag
     * bit 0 is set.
     */
    private boolean blocked(int dx, int dy) {
        int probe = 4;
        int offX;
        int offY;
        do {
            if (--probe < 0) {
                return false;
            }
            // Probes run from 3 down to 0: 14 px left and right, 7 px up and down.
            offX = offsetX[probe] << 10;
            offY = offsetY[probe] << 10;
        } while (!isSolid(this.posX + dx + offX, this.posY + dy + offY));

        return true;
    }

    /**
     * Converts a fixed-point position to tile indices and tests
     * {@code tileFlags[row][col] & 1}.
     */
    private static boolean isSolid(int x, int y) {
        // With x = 36 << 10 and y = 0, across is -1024 and down is 1024, giving row 2 and column
        // 0. 18432 is 18 << 10.
        int across = -x / 36;
        int down = (y + 18432) / 18;
        int row = down - across >> 10;
        // blocked treats a true result as a hit, so a set bit 0 stops movement.
        return (game.tileFlags[row][across + down >> 10] & 1) != 0;
    }

    /**
     * When a cardinal move is blocked, tries a diagonal slide to either
     * side. Returns the direction taken, or -1 if both are blocked.
     */
    private int tryTurn(int dir, int speed) {
        // slideX is about the X part of a diagonal dirVector step and slideY its Y part; speed
        // 3000 gives 2121 and 1060.
        int slideX = (speed << 10) / 1448;
        int slideY = slideX >> 1;
        int[] vector = dirVector(dir, speed);
        // Signs come from the blocked step, with a zero component counting as negative. Right
        // tries up-right then down-right, left tries up-left then down-left. Up tries up-left then
        // up-right, and down tries down-left then down-right.
        slideX = vector[0] > 0 ? slideX : -slideX;
        slideY = vector[1] > 0 ? slideY : -slideY;
        if (dir != 0 && dir != 4) {
            if (dir == 6 || dir == 2) {
                if (!this.blocked(slideX, slideY)) {
                    this.setPos(this.posX + slideX, this.posY + slideY);
                    return directionCode(slideX, slideY);
                }

                if (!this.blocked(slideX, -slideY)) {
                    this.setPos(this.posX + slideX, this.posY - slideY);
                    return directionCode(slideX, -slideY);
                }
            }
        } else {
            if (!this.blocked(slideX, slideY)) {
                this.setPos(this.posX + slideX, this.posY + slideY);
                return directionCode(slideX, slideY);
            }

            if (!this.blocked(-slideX, slideY)) {
                this.setPos(this.posX - slideX, this.posY + slideY);
                return directionCode(-slideX, slideY);
            }
        }

        return -1;
    }
}
