/*
 * Models the game's actors in one class: the player figure (type 1), enemies, projectiles,
 * switches, bosses and short-lived effects. Each picks its size, speeds, images, behaviour and
 * drawing from the integer type set in setType. act runs the type's behaviour routine and then
 * update, which does the shared lane change, knockback, walking, gravity and landing. render
 * projects x, lane and height onto a 128-pixel-wide screen and hands off to the type's draw
 * routine. Actors reach each other through GameCanvas (player, sprites, objectList, terrain,
 * score) and through link, while every timed phase compares the shared clock time with the actor's
 * own stamp.
 */
import com.jalridor.replacement.DisplayHolder;
import com.jalridor.replacement.SpriteDrawer;

import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

// Positions and speeds are 16.16 fixed point; x runs along the level, y is the lane, z the height.
final class Actor
{
    /**
     * Starts disabled, at rest and facing right; setType may then enable it (type 1) and fill in
     * size, speeds and images. When GameCanvas.objectList exists the new actor is appended and
     * objectsChanged is raised, so constructing an actor, as setType(12) and several behaviours
     * do, is enough to put it in play.
     */
    Actor(int kind)
    {
        enabled = false;
        setType(kind);
        vz = 0;
        dir = 0;
        facingRight = true;
        knockback = 0;
        if(GameCanvas.objectList != null)
        {
            GameCanvas.objectList.addElement(this);
            GameCanvas.objectsChanged = true;
        }
    }
    /**
     * Resets the per-type fields and loads images. Fields a branch does not touch keep their old
     * values, so hp, state, z and dir carry across a type change; handleCollision relies on this
     * when it stores the old type in state before turning into type 22. Width and height default
     * to 1.5 units (98304), which render draws as 24 pixels (xS >> 12).
     */
    final void setType(int kind)
    {
        type = kind;
        xS = 98304;
        yS = 98304;
        gravity = true;
        // Restarts the actor's clock. Type 4 overrides it with -1, so spawnChild's first aimed
        // shot comes as soon as time - stamp passes 2000.
        stamp = time;
        int imageId = kind;
        if(kind == 1)
        {
            sheet = loadImage(31);
            // maxSpeed and dashSpd are percentages that update applies to walking (|dir| 1) and
            // dashing (|dir| 2) moves respectively.
            maxSpeed = 150;
            dashSpd = 250;
            enabled = true;
        } else
        if(kind == 2)
        {
            sheet = loadImage(25);
            maxSpeed = 80;
            dashSpd = 350;
        } else
        if(kind == 3)
        {
            sheet = loadImage(31);
            hp = 40;
            maxSpeed = 75;
            dashSpd = 200;
            yS = 0x20000;
        } else
        if(kind == 4)
        {
            loadImage(42);
            hp = 20;
            xS = 0x20000;
            stamp = -1;
        } else
        if(kind == 8)
        {
            loadImage(43);
            sheet = loadImage(31);
            yS = 0x20000;
            xS = 0x20000;
            maxSpeed = 125;
            hp = 20;
            state = 0;
        } else
        if(kind == 5)
        {
            xS = 73728;
            yS = 172032;
            maxSpeed = 100;
            hp = 3;
        } else
        if(kind == 6)
            maxSpeed = 100;
        else
        if(kind == 9)
        {
            yS = 196608;
            xS = 196608;
            facingRight = false;
            maxSpeed = 1000;
            // Type 9 counts hits upward from 0 in hp; seek ends its fight once hp has reached 6.
            hp = 0;
        } else
        if(kind == 10)
        {
            loadImage(11);
            loadImage(21);
            xS = 0x20000;
            // Hovers 3 units up with gravity off.
            z = 0x30000;
            gravity = false;
        } else
        if(kind == 11)
        {
            sheet = loadImage(21);
            xS = 196608;
            yS = 262144;
            maxSpeed = 200;
        } else
        if(kind == 42)
        {
            sheet = loadImage(25);
            maxSpeed = 50;
            dashSpd = 100;
            xS = 0x10000;
            gravity = false;
        } else
        if(kind == 43)
        {
            maxSpeed = 200;
            yS = 36864;
            xS = 36864;
        } else
        if(kind == 44)
        {
            maxSpeed = 200;
            gravity = false;
            xS = 24576;
            yS = 24576;
            z = 0x8000;
            gravity = false;
        } else
        if(kind == 45)
        {
            imageId = -1;
            sheet = loadImage(31);
            maxSpeed = 200;
            gravity = false;
        } else
        if(kind == 22)
        {
            imageId = -1;
            sheet = loadImage(25);
            maxSpeed = 0;
            dashSpd = 0;
            gravity = false;
        } else
        if(kind == 23)
        {
            imageId = -1;
            sheet = loadImage(31);
            xS = 0;
            gravity = false;
        } else
        if(kind == 24)
        {
            imageId = -1;
            sheet = loadDefaultImage();
            xS = 0;
            gravity = false;
        } else
        if(kind == 95)
        {
            xS = 90112;
            yS = 98304;
        } else
        if(kind == 64)
        {
            xS = 69632;
            yS = 65536;
        } else
        if(kind == 65)
        {
            xS = 65536;
            yS = 65536;
        } else
        if(kind == 66)
        {
            xS = 49152;
            yS = 53248;
        } else
        if(kind == 67)
        {
            xS = 65536;
            yS = 49152;
        } else
        if(kind == 100)
        {
            state = -1;
            xS = 65536;
        } else
        if(kind == 99)
        {
            xS = 16384;
            yS = 262144;
            gravity = false;
        } else
        if(kind == 12)
        {
            z = 0x3c000;
            gravity = false;
            // The extra actors are built only when GameCanvas.sprites is still null. When reset
            // later calls setType(12) again, no second set is created.
            if(GameCanvas.sprites == null)
            {
                hp = 4;
                new Actor(13);
                new Actor(14);
                loadImage(44);
                loadImage(5);
                loadImage(6);
                loadImage(2);
            }
        } else
        if(kind == 13)
        {
            xS = 212992;
            yS = 204800;
            // Types 13 and 14 start 1024 units (0x4000000) along x.
            x = 0x4000000;
        } else
        if(kind == 14)
        {
            yS = 57344;
            z = 0x30000;
            gravity = false;
            x = 0x4000000;
        }
        // Applied last so that branches setting imageId to -1 keep sprite unset and draw only from
        // sheet.
        if(imageId != -1)
            sprite = loadImage(imageId);
    }
    /**
     * Memoises GameCanvas.loadImage per slot in the shared images array, which must already be
     * allocated. Several types share slots 25 and 31 and load them only once. A null result is
     * stored and requested again on the next call.
     */
    static final Image loadImage(int slot)
    {
        if(images[slot] != null)
            return images[slot];
        Image image = GameCanvas.loadImage(slot);
        images[slot] = image;
        return image;
    }
    /**
     * Returns slot 0 when it is already cached; otherwise it falls back to slot 31 and caches the
     * image under 31, not under 0.
     */
    static final Image loadDefaultImage()
    {
        if(images[0] != null)
            return images[0];
        return loadImage(31);
    }
    /**
     * Records the spawn point that reset returns to. targetY is set as well, otherwise update
     * would slide y back toward the previous target lane.
     */
    final void setPosition(int x, int y)
    {
        this.x = x;
        startX = x;
        this.y = y;
        startY = y;
        targetY = y;
    }
    /**
     * Returns the actor to its spawn point and clears its status flags. A switch (type 100) that
     * is on first undoes its effect, so a restart leaves linked platforms down and terrain cells
     * as they were. Types below 22 other than the player then rerun setType to restore hp, speeds
     * and sizes; effect types 22 and above and the player keep their current fields.
     */
    final void reset()
    {
        x = startX;
        targetY = y = startY;
        vz = 0;
        dir = 0;
        if(type == 100 && active)
            if(state == 0)
            {
                Actor target = (Actor)link;
                target.jumping = false;
                // Setting stamp 2000 ms back makes updateHeight compute ((2000 - time) + stamp) <<
                // 16 / 1000 = 0 straight away, so the platform is down on the next act.
                target.stamp = time - 2000;
            } else
            if(state == 1)
            {
                // flip the solid/empty state of the linked map area
                short area[] = (short[])link;
                // area holds {first column, first row, column count, row count}, and terrain
                // stores four rows per column, so cell (col, row) is col * 4 + row. Toggling twice
                // restores the cells, which is why the same loop serves both collide and reset.
                for(int col = area[0]; col < area[0] + area[2]; col++)
                {
                    for(int row = area[1]; row < area[1] + area[3]; row++)
                        GameCanvas.terrain[col * 4 + row] = GameCanvas.terrain[col * 4 + row] == 1 ? (byte)0 : (byte)1;

                }

            }
        enabled = false;
        hurt = false;
        removed = false;
        attacking = false;
        falling = false;
        dead = false;
        active = false;
        if(type != 1 && type < 22)
            setType(type);
    }
    /**
     * One unit of x or lane is 16 pixels across, so the lane also shifts the sprite right. Each
     * lane raises it 12 pixels and each unit of z raises it 16. Example: x 5.0, camera 2.0 and
     * lane 1 give screenX (0x40000 >> 12) - 12 = 52 and screenY 98 - 12 - 0 = 86.
     */
    final void render(int cameraX)
    {
        if(removed)
            return;
        int screenX = (x - cameraX + y >> 12) - 12;
        int screenY = 98 - (y * 12 >> 16) - (z >> 12);
        if(screenX >= 128)
        {
            // arrow at the right edge for actors out of view
            if(type < 22 && enabled)
            {
                // The blinking edge marker switches source frame every 250 ms through time / 250 %
                // 2.
                Image image = images[25];
                drawer.drawImageClipped(image, 104, screenY, 24, 11, 24 * (time / 250 % 2), 0);
                drawer.drawImageClipped(image, 104, screenY + 11, 24, 10, 24 * (time / 250 % 2), 149);
            }
            return;
        }
        // (-xS) >> 12 is the negative pixel width, so an actor counts as off the left edge only
        // once its whole box has left the screen; with xS 1.5 that means screenX below -24.
        if(screenX < -xS >> 12)
        {
            // arrow at the left edge for actors out of view
            if(type < 22 && enabled)
            {
                Image image = images[25];
                drawer.drawImageClipped(image, 0, screenY, 24, 11, 48 + 24 * (time / 250 % 2), 74);
                drawer.drawImageClipped(image, 0, screenY + 11, 24, 10, 48 + 24 * (time / 250 % 2), 149);
            }
            return;
        }
        if(type != 22 && (z >= 0 || type == 5))
        {
            // shadow shrinking with height
            int groundY = screenY + (z >> 12);
            int shadowWidth = xS >> 12;
            // Worked example: xS 1.5 gives shadowWidth 24; at z 1.0, shrink = 2 * 24 * 65536 >> 20
            // = 3, giving a 21-pixel ellipse. Near 8 units of height shrink reaches the width and
            // no shadow is drawn. Type 5 moves below ground and keeps its full shadow.
            int shrink = 2 * (shadowWidth * z) >> 20;
            if(type == 5)
                shrink = 0;
            if(shrink < shadowWidth)
            {
                canvasGraphics.setColor(-14013910);
                canvasGraphics.fillArc(screenX + shrink / 2, groundY + 24 - (shadowWidth - shrink) / 6, shadowWidth - shrink, (shadowWidth - shrink) / 3, 0, 360);
            }
            screenY = groundY - (z >> 12);
        }
        // While falling into a gap the clip is cut at the actor's ground line so the sprite
        // appears to sink; the clip is reset to the full 128x128 screen after drawing.
        if(falling && GameCanvas.terrain[(x + xS / 2 >> 16) / 3 * 4 + 3 + 1 - (y >> 16)] != 1)
            canvasGraphics.setClip(0, 0, 128, screenY + 24 + 6 + (z >> 12));
        // Dispatch on type. Types with no branch of their own draw the first frame of sprite sized
        // from their box, xS >> 12 pixels wide and yS >> 12 high, with the bottom on screenY + 24.
        if(type == 1)
            drawHuman(screenX, screenY);
        else
        if(type == 2)
            drawCart(screenX, screenY);
        else
        if(type == 3)
            drawWorm(screenX, screenY);
        else
        if(type == 4)
            drawPair(screenX, screenY);
        else
        if(type == 8)
            drawSwordSwipe(screenX, screenY);
        else
        if(type == 5)
            drawStrip(screenX, screenY);
        else
        if(type == 6)
        {
            // Type 6 walks on a two-frame 400 ms cycle, shows frame 2 in the air and frame 3 when
            // hurt, with hurt winning.
            int frame = time / 400 % 2;
            if(jumping)
                frame = 2;
            if(hurt)
                frame = 3;
            drawer.drawImageMirrored(sprite, screenX, screenY, 24, 24, frame * 24, facingRight);
        } else
        if(type == 9)
            drawBlock(screenX, screenY);
        else
        if(type == 10)
            drawPlate(screenX, screenY);
        else
        if(type == 11)
            drawGate(screenX, screenY);
        else
        if(type == 12)
            drawIcon(screenX, screenY);
        else
        if(type == 14)
            drawSpinner(screenX, screenY);
        else
        if(type == 13)
            drawPulse(screenX, screenY);
        else
        if(type == 44)
            drawSparkle(screenX, screenY);
        else
        if(type == 42)
        {
            drawer.drawImageMirrored(sprite, screenX, screenY + 6, 17, 6, 0, facingRight);
            drawBanner(screenX + 17, screenX, screenY + 12, time / 50 % 3);
        } else
        if(type == 45)
            drawPart(screenX, screenY, time / 50 % 3);
        else
        if(type == 22)
            drawDeath(screenX, screenY);
        else
        if(type == 23 || type == 24)
            drawSplash(screenX, screenY);
        else
        if(type == 67)
            drawer.drawFrameFromSheet(sprite, true, 15 * (time / 500 % 2), 30, screenX, screenY + 6, 15, 12, 0, 4444);
        else
        if(type == 100)
            drawer.drawFrameFromSheet(sprite, true, active ? 16 : 0, 32, screenX, screenY, 16, 24, 0, 4444);
        else
        if(type == 99)
            canvasGraphics.drawImage(sprite, screenX - 12, (screenY - 73) + 24, 20);
        else
            drawer.drawFrameFromSheet(sprite, true, 0, xS >> 12, screenX, (screenY + 24) - (yS >> 12), xS >> 12, yS >> 12, 0, 4444);
        if(falling)
            canvasGraphics.setClip(0, 0, 128, 128);
    }
    /**
     * Frames are stacked 24 pixels apart down the sprite image, with the right-facing column at x
     * 0 and the left-facing one at x 24.
     */
    final void drawFrame(int px, int py, int frame)
    {
        drawer.drawImageClipped(sprite, px, py, 24, 24, facingRight ? 0 : 24, frame * 24);
    }
    /**
     * Both cases read from sheet. The 8192 case reads a copy reflected inside a 96-pixel-wide
     * block 74 pixels lower. Example: srcX 58 and width 16 read from x 96 - 58 - 16 = 22 at y srcY
     * + 74.
     */
    final void drawRegion(int destX, int destY, int srcX, int srcY, int width, int height, int transform)
    {
        if(transform == 8192)
        {
            // mirrored copy of the region is stored further down the sheet
            drawer.drawImageClipped(sheet, destX, destY, width, height, (96 - srcX) - width, srcY + 74);
            return;
        }
        drawer.drawImageClipped(sheet, destX, destY, width, height, srcX, srcY);
    }
    final void drawRegionMirrored(int destX, int destY, int srcX, int srcY, int width, int height, int transform)
    {
        // 8192 flips horizontally, 16384 flips vertically and 24576 flips both. 90 turns the
        // region a quarter turn anticlockwise, and 8282 (8192 + 90) is that turn mirrored. Any
        // other transform value draws nothing.
        if(transform == 90)
        {
            canvasGraphics.drawRegion(sheet, srcX, srcY, width, height, Sprite.TRANS_ROT270, destX, destY, 20);
            return;
        }
        if(transform == 8282)
        {
            canvasGraphics.drawRegion(sheet, srcX, srcY, width, height, Sprite.TRANS_MIRROR_ROT90, destX, destY, 20);
            return;
        }
        if(transform == 0)
        {
            drawer.drawImageClipped(sheet, destX, destY, width, height, srcX, srcY);
            return;
        }
        // The 8192, 16384 and 24576 cases pass no transform; they reflect the source rectangle
        // across the whole sheet. For example, srcX 12 with width 17 on a sheet 96 wide reads from
        // x 67.
        if(transform == 8192)
        {
            drawer.drawImageClipped(sheet, destX, destY, width, height, (sheet.getWidth() - srcX) - width, srcY);
            return;
        }
        if(transform == 16384)
        {
            drawer.drawImageClipped(sheet, destX, destY, width, height, srcX, (sheet.getHeight() - srcY) - height);
            return;
        }
        if(transform == 24576)
            drawer.drawImageClipped(sheet, destX, destY, width, height, (sheet.getWidth() - srcX) - width, (sheet.getHeight() - srcY) - height);
    }
    /**
     * trailW is built on first use: entries 0 to 2 are the source y of the three trail frames and
     * entries 3 to 5 their heights, so frame 1 copies a 40x16 strip from y 21. Right-facing trails
     * come from x 0; left-facing ones come from x 40 and are shifted so their right edge lands at
     * px + 23. Frame 3 and later draw nothing.
     */
    final void drawSmear(int px, int py, int frame)
    {
        if(frame >= 3)
            return;
        if(trailW == null)
            trailW = new int[] {
                0, 21, 37, 21, 16, 9
            };
        if(facingRight)
        {
            drawer.drawImageClipped(sheet, px, py - 1, 40, trailW[frame + 3], 0, trailW[frame]);
            return;
        } else
        {
            drawer.drawImageClipped(sheet, (px + 23) - 40, py - 1, 40, trailW[frame + 3], 40, trailW[frame]);
            return;
        }
    }
    /**
     * ticks is treated as milliseconds. step is the distance covered in that time at 2 units per
     * second, scaled by speed percent. Example: ticks 50 and speed 100 give (100 << 16) / 1000 =
     * 6553, about 0.1 unit. Lanes change at 1.65 times step and are snapped to targetY so they
     * never overshoot it.
     */
    final void update(int ticks)
    {
        // Hurt clears itself after 250 ms, except for type 3, which chase clears after 500 ms, and
        // for actors at 0 hp or below.
        if(type != 3 && hurt && hp > 0 && time - stamp > 250)
            hurt = false;
        int step = (2 * ticks << 16) / 1000 * speed / 100;
        if(targetY < y)
        {
            y -= (step * 165) / 100;
            if(targetY > y)
                y = targetY;
        } else
        if(targetY > y)
        {
            y += (step * 165) / 100;
            if(targetY < y)
                y = targetY;
        }
        if(type == 1)
        {
            // Player attacks end by duration: 300 ms for kind 0, 550 ms for the follow-up kind 1
            // and 425 ms for kind 2. Kind 3 is not ended here.
            if(attacking && (state == 0 && time - stamp >= 300 || state == 1 && time - stamp >= 550 || state == 2 && time - stamp >= 425))
                attacking = false;
            playerZ = z;
        }
        // Knockback replaces walking. The actor slides at 3 times step in the sign's direction
        // while the value counts toward 0 by 2 per ms. So 500 lasts 250 ms and, at 50 ms ticks,
        // moves about 5 * 3 * 6553, roughly 1.5 units; reaching 0 also clears hurt.
        if(knockback < 0)
        {
            x -= step * 3;
            knockback += 2 * ticks;
            if(knockback > 0)
            {
                knockback = 0;
                hurt = false;
            }
        } else
        if(knockback > 0)
        {
            x += step * 3;
            knockback -= 2 * ticks;
            if(knockback < 0)
            {
                knockback = 0;
                hurt = false;
            }
        } else
        if(dir != 1 && dir != -1)
        {
            if(dir == 2 || dir == -2)
                x += step * dir * 24 / 16 * dashSpd / 200;
        } else
            x += step * dir * 24 / 16 * maxSpeed / 100;
        // The player and type 9 are held inside the level: the projected pixel position ((x +
        // lane) >> 12) - 12 stays between 0 and levelWidth * 16 - 12, and touching either limit
        // stops them.
        if(type == 1 || type == 9)
        {
            if((x + y >> 12) - 12 < 0)
            {
                x = 12 - (y >> 12) << 12;
                dir = 0;
            }
            if(x + y >> 12 > GameCanvas.levelWidth * 16 - 12)
            {
                x = GameCanvas.levelWidth * 16 - 12 - (y >> 12) << 12;
                dir = 0;
            }
        }
        // Looks up the terrain cell under the actor's centre. Columns are 3 units wide with four
        // cells each, indexed from the lane, with lane 0 at row 3. Positions outside the array
        // read as 0.
        byte tile = 0;
        if(x > 0 && ((x + xS / 2) / 3 >> 16) * 4 + 3 - (y >> 16) < GameCanvas.terrain.length)
            tile = GameCanvas.terrain[(x + xS / 2 >> 16) / 3 * 4 + 3 - (y >> 16)];
        // A player jump over a cell of value 1 arms jumpBonus, which is paid out on the next
        // landing.
        if(jumping && type == 1 && tile == 1)
            GameCanvas.jumpBonus = true;
        // Height integrates vz at 3 units per second per 1.0 of vz, with both factors pre-shifted
        // by 8 to stay inside int range. Example: ticks 50 give 12800 * 3 / 1000 = 38, and vz
        // 134348 gives 524, so z rises 19912, about 0.3 unit.
        z += (ticks << 8) * 3 / 1000 * (vz >> 8);
        // Gravity acts while above ground with gravity on, or at any height while falling. It
        // removes step * 225 / speed from vz, 14744 per 50 ms tick at speed 100.
        if(z > 0 && gravity || falling)
            vz -= step * 225 / speed;
        else
        if(type != 5 && !falling && z < 0)
        {
            // landed, unless over a hole
            if(tile != 1)
            {
                vz = 0;
                z = 0;
                if(dir != 0)
                    facingRight = dir > 0;
                // Landing after arming jumpBonus pays 75 for a double jump or 50 for a single one;
                // the bonus is cleared either way.
                if(GameCanvas.jumpBonus)
                    if(doubleJumped)
                        GameCanvas.addScore(75);
                    else
                    if(jumping)
                        GameCanvas.addScore(50);
            }
            GameCanvas.jumpBonus = false;
            jumping = false;
            if(type == 1)
                doubleJumped = false;
        }
    }
    /**
     * Effect types 22 to 24 take themselves out of objectList once their animation time has
     * passed, and skip update on that call.
     */
    final void act(int ticks)
    {
        if(removed)
            return;
        if(type == 2)
            handleCollision(ticks, GameCanvas.player);
        else
        if(type == 3)
            chase(GameCanvas.player);
        else
        if(type == 9)
            seek();
        else
        if(type == 4)
            spawnChild();
        else
        if(type == 8)
            fight();
        else
        if(type == 5)
            patrol();
        else
        if(type == 6)
            moveStep();
        else
        if(type == 42)
            attackNeighbors();
        else
        if(type == 43)
            detonate();
        else
        if(type == 10)
            runController();
        else
        if(type == 12)
            spawnWave();
        else
        if(type == 22)
        {
            // A burst whose state is 2 stays in the list; drawDeath stops drawing it after 875 ms,
            // seven 125 ms frames.
            if(state != 2 && 875 < time - stamp)
            {
                GameCanvas.objectList.removeElement(this);
                GameCanvas.objectsChanged = true;
                return;
            }
        } else
        if(type == 23 || type == 24)
        {
            if(500 < time - stamp)
            {
                GameCanvas.objectList.removeElement(this);
                GameCanvas.objectsChanged = true;
                return;
            }
        } else
        if(type == 99)
            updateHeight();
        update(ticks);
    }
    /**
     * other.state is read as the attack kind of the hitter; kind 2 counts as power 300 and any
     * other as 100. Types without a branch return at once. A hit that is not returned early ends
     * by spawning a splash 1 unit above other and at the edge facing it, type 24 for type 4 and
     * type 23 otherwise.
     */
    final void collide(Actor other)
    {
        int power = 100;
        if(other.state == 2)
            power = 300;
        if(type == 2)
        {
            // A kind-2 hit launches the cart away (hurt, handled in handleCollision) for 250
            // points if it was charging or 150 if not. Any other contact destroys it, but it deals
            // 10 damage to other and pushes other 500 away from the cart.
            if(other.state == 2)
            {
                hurt = true;
                GameCanvas.addScore(attacking ? 250 : 150);
            } else
            {
                dead = true;
                stamp = time;
                other.takeDamage(10);
                other.knockback = x > other.x ? -500 : 500;
            }
            enabled = false;
        } else
        if(type != 3 && type != 8)
        {
            // A hit within 300 ms of the attack's start (other.stamp) makes it active; a later
            // kind-1 hit while active kills it for 500 points.
            if(type == 5 && other.state <= 1)
            {
                if(time - other.stamp < 300)
                {
                    active = true;
                    stamp = time;
                } else
                if(active && other.state == 1)
                {
                    dead = true;
                    enabled = false;
                    stamp = time;
                    GameCanvas.addScore(500);
                }
            } else
            if(type == 9 && state == 1)
            {
                // Each hit in state 1 adds one to hp, and every second hit switches seek into
                // state 2, the leap.
                hurt = true;
                stamp = time;
                hp++;
                if(hp % 2 == 0)
                {
                    attacking = false;
                    state = 2;
                }
            } else
            if(type == 95)
            {
                // Type 95 turns into the type stored in its state and shifts by half the width
                // difference to stay centred. If the new type has the default 1.5 width, it moves
                // (90112 - 98304) / 2 = -4096, 1/16 unit left.
                GameCanvas.playSound(6);
                int oldWidth = xS;
                setType(state);
                x += (oldWidth - xS) / 2;
            } else
            if(type == 42)
            {
                // A moving projectile ignores hits from the side it is moving away from. Kinds 0
                // and 1 bat it back, doubling both speeds when it has no link. Kind 2 catches it:
                // other.link takes it and it leaves objectList until startAttack throws it. Any
                // reaction that gets this far scores 15.
                if(((other.x > x) ? 1 : 0) != ((dir > 0) ? 1 : 0) && dir != 0)
                    return;
                if(other.state < 2)
                {
                    dir = -dir;
                    facingRight = !facingRight;
                    if(link == null)
                    {
                        maxSpeed *= 2;
                        dashSpd *= 2;
                    }
                } else
                {
                    if(other.link != null)
                        return;
                    other.link = this;
                    GameCanvas.objectList.removeElement(this);
                    GameCanvas.objectsChanged = true;
                }
                GameCanvas.addScore(15);
            } else
            if(type == 11 && other.state == 2 && active)
            {
                // A kind-2 hit on an active gate sends it up and in other's facing direction with
                // gravity off.
                dir = other.facingRight ? 1 : -1;
                vz = 0x20000;
                hurt = true;
                gravity = false;
            } else
            if(type == 100 && time - stamp > 400)
            {
                // Switches toggle at most once per 400 ms. For state 0 the link is an actor whose
                // jumping flag drives updateHeight, and its stamp is rewritten so z continues from
                // its current height. Raising from z 1.0 sets stamp to time - 1000, the point in
                // the 2000 ms climb where z is 1.0.
                stamp = time;
                active = !active;
                GameCanvas.playSound(2);
                GameCanvas.addScore(50);
                if(state == 0)
                {
                    Actor target = (Actor)link;
                    target.jumping = !target.jumping;
                    if(target.jumping)
                        target.stamp = -(target.z * 1000 >> 16) + time;
                    else
                        target.stamp = (target.z * 1000 >> 16) + time - 2000;
                } else
                if(state == 1)
                {
                    // flip the solid/empty state of the linked map area
                    short area[] = (short[])link;
                    for(int col = area[0]; col < area[0] + area[2]; col++)
                    {
                        for(int row = area[1]; row < area[1] + area[3]; row++)
                            GameCanvas.terrain[col * 4 + row] = GameCanvas.terrain[col * 4 + row] == 1 ? (byte)0 : (byte)1;

                    }

                }
            } else
            if(type != 4)
                return;
        } else
        {
            // Types 3 and 8 lose 10 hp, or 30 at power 300, and are pushed 5 * power away from
            // other: 500 or 1500, tripled afterwards for type 8. Their move and lane are frozen,
            // and 0 hp kills them for 100 (type 3) or 200 (type 8).
            hurt = true;
            attacking = false;
            hp -= 10 * power / 100;
            stamp = time;
            knockback = 5 * power;
            if(x < other.x)
                knockback = -knockback;
            dir = 0;
            targetY = y;
            if(hp <= 0)
            {
                dead = true;
                enabled = false;
                GameCanvas.addScore(type == 3 ? 100 : 200);
            }
            if(type != 3)
                knockback *= 3;
        }
        Actor splash;
        if(type == 4)
            splash = new Actor(24);
        else
            splash = new Actor(23);
        splash.setPosition(x, y);
        if(other.x > x)
            splash.x = x + xS;
        splash.z = other.z + 0x10000;
        splash.stamp = time;
    }
    /**
     * Type 3 loses 20 hp for 25 points and dies at 0 for 100 more. Type 8 is stunned: fight skips
     * it while active for 1000 ms. Type 4 toggles between single aimed shots and the eight-way
     * volley in spawnChild for 20 points. Other types are unaffected.
     */
    final void guard()
    {
        if(type == 3)
        {
            hurt = true;
            stamp = time;
            attacking = false;
            hp -= 20;
            GameCanvas.addScore(25);
            if(hp <= 0)
            {
                dir = 0;
                dead = true;
                enabled = false;
                GameCanvas.addScore(100);
                return;
            }
        } else
        if(type == 8)
        {
            active = true;
            stamp = time;
            dir = 0;
            attacking = false;
            GameCanvas.addScore(50);
            return;
        }
        if(type == 4)
        {
            active = !active;
            GameCanvas.addScore(20);
        }
    }
    /**
     * animClock is the time since stamp, which input and attack calls restart. Priority runs dead
     * or hurt, shielding, attack, double-jump rise, jump, standing, then moving. Branches that
     * draw several layers call drawFrame themselves and leave frame at -1.
     */
    final void drawHuman(int px, int py)
    {
        int frame = -1;
        int animClock = time - stamp;
        if(!dead && !hurt)
            if(shielding)
            {
                frame = 27;
            } else
            if(attacking)
            {
                if(state == 3)
                {
                    drawFrame(px, py, 22 + time / 50 % 2);
                    drawPart(px, py, time / 50 % 3);
                } else
                if(state == 2)
                {
                    // Kind 2 holds frame 24 for 50 ms, then alternates 25 and 26 with a trail that
                    // advances every 50 ms.
                    if(animClock < 50)
                        frame = 24;
                    else
                    {
                        drawFrame(px, py, 25 + animClock / 50 % 2);
                        drawSmear(px, py, (animClock - 50) / 50);
                    }
                } else
                if(animClock < 100)
                    frame = 15 + animClock / 50;
                else
                if(animClock < 300)
                {
                    // Kinds 0 and 1 show frames 15 and 16 in the first 100 ms, then this swing
                    // with a trail until 300 ms and a 50 ms hold on frame 19. After that comes the
                    // lowered follow-up, which only kind 1 reaches, as update ends kind 0 at 300
                    // ms.
                    drawSmear(px, py, (animClock - 100) / 50);
                    frame = 17 + animClock / 50 % 2;
                } else
                if(animClock < 350)
                    frame = 19;
                else
                {
                    // Example: animClock 420 gives phase 1 and body frame 21, drawn 5 pixels
                    // lower, with a 40x16 trail copied from y 46 - 21 - 16 = 9. trailW must
                    // already exist; the swing phase builds it through drawSmear.
                    int phase = (animClock - 350) / 50;
                    drawFrame(px, py + 5, 20 + phase % 2);
                    if(phase >= 3)
                        return;
                    if(facingRight) {
                        drawer.drawImageClipped(sheet, px + 5, (py + 29) - trailW[phase + 3], 40,
                            trailW[phase + 3], 80, 46 - trailW[phase] - trailW[phase + 3]);
                    } else {
                        drawer.drawImageClipped(sheet, ((px + 23) - 5) - 40, (py + 29) - trailW[phase + 3], 40,
                            trailW[phase + 3], 120, 46 - trailW[phase] - trailW[phase + 3]);
                    }
                }
            } else
            if(doubleJumped && vz > 0)
                frame = 5 + time / 250 % 2;
            else
            if(jumping)
            {
                // Jump frames: take-off frame 3 for 50 ms, frames 10 and 11 until 200 ms, then the
                // run cycle while above a quarter unit and frame 4 near the ground.
                if(animClock < 50)
                    frame = 3;
                else
                if(animClock < 200)
                    frame = animClock / 100 + 10;
                else
                if(z > 0x4000)
                    frame = Math.abs((dir * time) / 250 % 2) + 1;
                else
                    frame = 4;
            } else
            if(dir == 0 && targetY == y)
            {
                // prevSpeed holds the speed before the last dir change, so a stop from motion
                // plays frames 10 and 11 for 200 ms, and other stops or turns show frame 12 for
                // 125 ms.
                if(prevSpeed != 0 && animClock < 200)
                    frame = animClock / 100 + 10;
                else
                if(animClock < 125)
                    frame = 12;
                else
                    frame = 0;
            } else
            if(Math.abs(dir) > prevSpeed && animClock < 225)
                frame = animClock / 75 + 7;
            else
            if(Math.abs(dir) < prevSpeed && animClock < 200)
                frame = animClock / 100 + 10;
            else
                frame = Math.abs((dir * time) / 250 % 2) + 1;
        else
            frame = 13 + animClock / 125 % 2;
        // -1 means a branch above has already drawn the body.
        if(frame != -1)
            drawFrame(px, py, frame);
    }
    /**
     * frameOffset is built on first use and holds five groups of three: source x, width, height, x
     * offset and y offset for each frame. Right-facing pieces are read from source y 46 and
     * left-facing ones from 88. Example: frame 1 copies a 39x36 piece from x 44 and draws it at px
     * - 9, py - 9.
     */
    final void drawPart(int px, int py, int frame)
    {
        if(frameOffset == null)
            frameOffset = new byte[] {
                0, 44, 83, 44, 39, 40, 42, 36, 36, -11, 
                -9, -9, -12, -9, -9
            };
        if(facingRight)
        {
            drawer.drawImageClipped(sheet, px + frameOffset[9 + frame], py + frameOffset[12 + frame], frameOffset[3 + frame], frameOffset[6 + frame], frameOffset[frame], 46);
            return;
        } else
        {
            drawer.drawImageClipped(sheet, px + frameOffset[9 + frame], py + frameOffset[12 + frame], frameOffset[3 + frame], frameOffset[6 + frame], frameOffset[frame], 88);
            return;
        }
    }
    /**
     * Steps dir up by one toward 2, the dash, and restarts the animation clock; prevSpeed keeps
     * the old magnitude for drawHuman's ease frames. Pressing right while standing and facing left
     * only turns around. Ignored during an attack.
     */
    final void accelerateRight()
    {
        if(attacking)
            return;
        if(dir == 0 && !facingRight)
        {
            prevSpeed = 0;
            facingRight = true;
            stamp = time;
            return;
        }
        if(dir < 2)
        {
            prevSpeed = Math.abs(dir);
            dir++;
            stamp = time;
        }
    }
    /**
     * Mirror of accelerateRight. With GameCanvas.freeCamera set it only drops a rightward dash to
     * a walk, and never turns or moves left.
     */
    final void accelerateLeft()
    {
        if(attacking)
            return;
        if(GameCanvas.freeCamera)
        {
            if(dir == 2)
                dir = 1;
            return;
        }
        if(dir == 0 && facingRight)
        {
            prevSpeed = 0;
            facingRight = false;
            stamp = time;
            return;
        }
        if(dir > -2)
        {
            prevSpeed = Math.abs(dir);
            dir--;
            stamp = time;
        }
    }
    /**
     * Starts a jump with vz about 2.05 units. A second call while still rising adds about 1.1 once
     * per jump, since update resets doubleJumped on the player's landing. Ignored while attacking
     * or falling.
     */
    final void startCharge()
    {
        if(attacking || falling)
            return;
        stamp = time;
        if(!jumping)
        {
            vz = 134348;
            jumping = true;
            return;
        }
        // second push while still rising
        if(vz > 0 && !doubleJumped)
        {
            vz += 72089;
            doubleJumped = true;
        }
    }
    /**
     * Pressing kind 0 during a kind-0 attack upgrades it to kind 1 without restarting the clock.
     * Otherwise a new attack starts only when idle or in kind 3, which can always be replaced.
     * Kind 3 stops the player; every other kind also throws a carried actor held in link back into
     * objectList just ahead of the player.
     */
    final void startAttack(int kind)
    {
        if(attacking && state == 0 && kind == 0)
            state = 1;
        else
        if(!attacking || state == 3)
        {
            attacking = true;
            stamp = time;
            state = kind;
            if(kind == 2)
                GameCanvas.playSound(2);
        }
        if(state == 3)
        {
            dir = 0;
            return;
        }
        if(link != null)
        {
            // throw the carried actor
            Actor carried = (Actor)link;
            if(facingRight)
            {
                carried.dir = 1;
                carried.x = x + xS;
            } else
            {
                carried.dir = -1;
                carried.x = x - carried.xS;
            }
            carried.facingRight = facingRight;
            carried.z = z;
            carried.y = carried.targetY = y;
            // Thrown speed is twice the carried actor's own plus the player's current walk or dash
            // speed; a type 42 at 50 thrown by a walking player at 150 travels at 250.
            carried.maxSpeed *= 2;
            if(Math.abs(dir) == 1)
                carried.maxSpeed += maxSpeed;
            else
            if(Math.abs(dir) == 2)
                carried.maxSpeed += dashSpd;
            GameCanvas.objectList.addElement(carried);
            GameCanvas.objectsChanged = true;
            link = null;
        }
        GameCanvas.keyStates[4] = GameCanvas.keyStates[1];
    }
    /**
     * Stops movement and marks hurt; update clears hurt after 250 ms only while hp stays above 0,
     * and 0 or less sets dead.
     */
    final void takeDamage(int amount)
    {
        hp -= amount;
        hurt = true;
        dir = 0;
        if(hp <= 0)
            dead = true;
        stamp = time;
    }
    /**
     * The body alternates frames every 300 ms, offset by 2 when hurt or else by 3 when attacking,
     * with a flag from drawBanner and a two-frame flame. The flame arrays hold each frame's source
     * rectangle and an anchor point placed 18 pixels in from the cart's back edge. The
     * right-facing case reads the reflected copy through drawRegion's 8192 mode.
     */
    final void drawCart(int px, int py)
    {
        int frame = time / 300 % 2;
        if(hurt)
            frame += 2;
        else
        if(attacking)
            frame += 3;
        drawer.drawImageMirrored(sprite, px, py, 24, 24, frame * 24, facingRight);
        drawBanner(px + 13, px + 11, py + 24, time / 100 % 3);
        int flame = time / 100 % 2;
        int srcX[] = {
            84, 39
        };
        int srcY[] = {
            60, 55
        };
        int width[] = {
            8, 17
        };
        int height[] = {
            10, 19
        };
        int anchorX[] = {
            87, 48
        };
        int anchorY[] = {
            67, 69
        };
        if(!facingRight)
            drawRegion(((px + 18) - anchorX[flame]) + srcX[flame], (py - anchorY[flame]) + srcY[flame], srcX[flame], srcY[flame], width[flame], height[flame], 0);
        else
            drawRegion(((px + 23 - 18) + anchorX[flame]) - srcX[flame] - width[flame], (py - anchorY[flame]) + srcY[flame], srcX[flame], srcY[flame], width[flame], height[flame], 8192);
    }
    /**
     * Type 2 behaviour. It waits until the player is within 12 units along the projected axis (x +
     * lane), then enters 10 units ahead moving left. After getting 11 units away it turns and
     * re-enters from the other side in a new lane. On its second return, state 2, it charges at
     * double speed in the player's lane.
     */
    final void handleCollision(int ticks, Actor player)
    {
        if(hurt)
        {
            // While hurt it flies right and up at dashSpd. With ticks 50 and dashSpd 350, ((50 <<
            // 16) / 1000) * 24 / 16 * 350 * 3 / 100 = 51597, about 0.8 unit per call on both x and
            // z.
            ticks = ((ticks << 16) / 1000) * 24 / 16 * dashSpd;
            ticks = (ticks * 3) / 100;
            x += ticks;
            z += ticks;
            Actor boss;
            // When sprites[0] is type 13, a flying cart reaching sprites[2] while that actor is
            // not hurt costs it 1 hp and is spent. At 0 hp the checkpoint advances, 2500 is scored
            // and sprites[0].stamp is set 2000 ms ahead.
            if(GameCanvas.sprites[0].type == 13 && GameCanvas.collides(this, GameCanvas.sprites[2]) && !(boss = GameCanvas.sprites[2]).hurt)
            {
                boss.hurt = true;
                boss.stamp = time;
                boss.hp--;
                hurt = false;
                dead = true;
                stamp = time + 250;
                enabled = false;
                vz = 0;
                boss.z += 0x10000;
                if(boss.hp <= 0)
                {
                    boss.dead = true;
                    GameCanvas.checkpointIndex++;
                    GameCanvas.addScore(2500);
                    GameCanvas.sprites[0].stamp = time + 2000;
                    boss.state = 0;
                }
            }
            if(x > player.x + 0xc0000)
                removed = true;
            return;
        }
        if(dead)
        {
            // Dead carts become a type 22 burst whose state keeps the value 2, which keeps the
            // burst in objectList in act.
            state = type;
            setType(22);
            GameCanvas.playSound(7);
            return;
        }
        if(attacking)
        {
            // A charging cart dies once its projected position passes the left screen edge.
            int screenX = (x - GameCanvas.cameraX + y >> 12) - 12;
            if(screenX <= 0)
            {
                dead = true;
                stamp = time;
                return;
            }
        } else
        if(dir != 0)
        {
            if(Math.abs(player.x + player.y - x - y) >= 0xb0000)
            {
                state++;
                facingRight = !facingRight;
                dir = -dir;
                if(GameCanvas.sprites[0].type == 13)
                    targetY = y = GameCanvas.sprites[0].y;
                else
                    targetY = y = randomInt(4) << 16;
                // Re-entry point is 10 units along the projected axis behind its new heading, with
                // the lane subtracted so that x + y matches.
                x = player.x + player.y - dir * 0xa0000 - y;
                if(state == 2)
                {
                    attacking = true;
                    dir *= 2;
                    y = targetY = player.y;
                    return;
                }
            }
        } else
        if(Math.abs(player.x + player.y - x - y) < 0xc0000)
        {
            enabled = true;
            if(GameCanvas.sprites[0].type == 13)
                targetY = y = GameCanvas.sprites[0].y;
            else
                targetY = y = randomInt(4) << 16;
            x = player.x + player.y + 0xa0000 - y;
            dir = -1;
            facingRight = false;
            state = 0;
        }
    }
    final void drawWorm(int px, int py)
    {
        // A dead actor is shown for 1000 ms, then blinks 125 ms on and off until 3000 ms, when
        // chase removes it.
        if(dead)
        {
            if(time - stamp < 1000 || time - stamp < 3000 && (time - stamp) % 250 < 125)
                drawer.drawImageClipped(sprite, px, py, 32, 24, 168, 0);
            return;
        }
        py -= 8;
        int frame = 0;
        if(hurt)
            frame = 6;
        else
        if(attacking)
        {
            if(state == 0)
                frame = 2;
            else
            if(time - stamp < 250)
                frame = 3;
            else
            if(time - stamp < 400)
                frame = 4;
            else
                frame = 5;
        } else
        if(dir != 0 || y != targetY)
        {
            if(time % 180 < 50)
                frame = 0;
            else
            if(time % 180 < 130)
                frame = 1;
            else
                frame = 2;
        }
        // Left-facing frames run from x 0 on row 0, and right-facing ones are reversed on row 32.
        // The wind-up holds frame 2, the lunge steps 3, 4 and 5 at 250 and 400 ms, and walking
        // cycles 0, 1 and 2 over 180 ms.
        if(!facingRight)
            drawer.drawImageClipped(sprite, px, py, 24, 32, frame * 24, 0);
        else
            drawer.drawImageClipped(sprite, px, py, 24, 32, 144 - frame * 24, 32);
        if(attacking && state == 1 && time - stamp >= 400)
            drawSmear(px, py, (time - stamp - 400) / 100);
    }
    /**
     * Type 3 behaviour. It holds 3 to 4 units from the player along x while following its lane. In
     * the player's exact lane at that distance it winds up for 1000 ms (state 0), then lunges at
     * double speed (state 1) for 650 ms. A hurt actor pauses for 500 ms.
     */
    final void chase(Actor player)
    {
        if(dead)
        {
            if(time - stamp > 3000)
                removed = true;
            return;
        }
        if(!enabled)
            return;
        if(hurt)
            if(time - stamp <= 500)
                return;
            else
                hurt = false;
        // side is the direction toward the player; distance is the x gap, positive on either side.
        int side = x > player.x ? -1 : 1;
        int distance = (player.x - x) * side;
        if(!attacking)
        {
            if(!player.dead && y == player.y && distance < 0x40000 && distance > 0x30000)
            {
                attacking = true;
                facingRight = x < player.x;
                state = 0;
                dir = 0;
                stamp = time;
                return;
            }
            if(distance > 0x30000)
                dir = side;
            else
                dir = -side;
            facingRight = dir > 0;
            targetY = player.y;
            return;
        }
        if(state == 0)
        {
            if(time - stamp > 1000)
            {
                state = 1;
                dir = side * 2;
                targetY = player.y;
                facingRight = dir > 0;
                stamp = time;
                return;
            }
        } else
        {
            if(time - stamp >= 650)
            {
                attacking = false;
                return;
            }
            // The lunge can hit from 400 ms on, within half a unit of the player's lane and
            // height, and with the player in reach ahead and not already hurt. A shield facing the
            // attacker cuts the 1000 knockback to 250, scores 10 and blocks the damage.
            if(!player.hurt && time - stamp >= 400 && Math.abs(y - player.y) < 0x8000 && Math.abs(z - player.z) < 0x8000 && (!facingRight && side < 0 && x < player.x + 0x28000 || facingRight && side > 0 && x + xS > player.x - 0x10000))
            {
                dir = 0;
                player.knockback = side * 1000;
                if(player.shielding && player.facingRight != facingRight)
                {
                    player.knockback /= 4;
                    GameCanvas.addScore(10);
                    return;
                }
                player.takeDamage(10);
            }
        }
    }
    /**
     * Draws the 32-pixel-wide sprite as two 16-pixel halves of the same frame, the right one
     * mirrored. Idle frames change every 100 ms, or 50 ms when active. An attack shows frame 2 for
     * 100 ms, 1 until 400 ms and 3 after.
     */
    final void drawPair(int px, int py)
    {
        int frame;
        if(dead)
            frame = 4;
        else
        if(attacking)
        {
            if(time - stamp < 400)
            {
                frame = 1;
                if(time - stamp < 100)
                    frame = 2;
            } else
            {
                frame = 3;
            }
        } else
        if(active)
            frame = time / 50 % 2;
        else
            frame = time / 100 % 2;
        drawer.drawImageMirrored(sprite, px, py, 16, 24, frame * 16, false);
        drawer.drawImageMirrored(sprite, px + 16, py, 16, 24, frame * 16, true);
    }
    /**
     * Type 4 behaviour. Inactive, it fires one type 42 every 2000 ms from the side facing the
     * player, aimed at the player's lane. Active, it fires a dashing shot every 1000 ms, with
     * state cycling 1 to 7 and then 0. attacking marks a 500 ms firing pose for drawPair.
     */
    final void spawnChild()
    {
        if(!enabled || dead)
            return;
        if(attacking && time - stamp >= 500)
            attacking = false;
        if(!active)
        {
            if(time - stamp > 2000)
            {
                Actor shot = new Actor(42);
                if(GameCanvas.player.x > x)
                {
                    shot.dir = 1;
                    shot.x = x + xS;
                } else
                {
                    shot.dir = -1;
                    shot.x = x - shot.xS;
                }
                shot.facingRight = shot.dir > 0;
                shot.z = 0;
                shot.y = y;
                shot.targetY = GameCanvas.player.y;
                stamp = time;
                attacking = true;
            }
        } else
        if(time - stamp > 1000)
        {
            // cycle through eight lanes and directions
            Actor shot = new Actor(42);
            state++;
            state %= 8;
            int lane = state;
            // States 4 to 7 fire right into lanes 3 down to 0, and states 0 to 3 fire left into
            // lanes 0 to 3; state 5, for example, sends a rightward shot toward lane 2.
            if(lane > 3)
            {
                shot.dir = 2;
                shot.x = x + xS;
                shot.targetY = 7 - lane << 16;
            } else
            {
                shot.dir = -2;
                shot.x = x - shot.xS;
                shot.targetY = lane << 16;
            }
            shot.facingRight = shot.dir > 0;
            shot.z = 0;
            shot.y = y;
            stamp = time;
            attacking = true;
        }
    }
    /**
     * Draws one of three flag frames with its bottom on baseY. The arrays give each frame's source
     * x, bottom source row, width and height. Facing left it extends right from rightX; facing
     * right it is the reflected copy ending at leftX.
     */
    final void drawBanner(int rightX, int leftX, int baseY, int frame)
    {
        int dx[] = {
            58, 76, 56
        };
        int dy[] = {
            56, 57, 71
        };
        int posX[] = {
            14, 20, 22
        };
        int posY[] = {
            9, 12, 15
        };
        if(!facingRight)
            drawRegion(rightX, baseY - posY[frame], dx[frame], (dy[frame] - posY[frame]) + 1, posX[frame], posY[frame], 0);
        else
            drawRegion(leftX - posX[frame], baseY - posY[frame], dx[frame], (dy[frame] - posY[frame]) + 1, posX[frame], posY[frame], 8192);
    }
    /**
     * Type 42 behaviour. It leaves play once more than 8 units past the player in its travel
     * direction. On touching any enabled actor of type below 22 it deals 10 damage, 15 with a
     * link, less against a shield, which also scores 10. It then turns into a type 22 burst.
     */
    final void attackNeighbors()
    {
        if(dir < 0 && x < GameCanvas.player.x - 0x80000 || dir > 0 && x > GameCanvas.player.x + 0x80000)
        {
            GameCanvas.objectList.removeElement(this);
            GameCanvas.objectsChanged = true;
            removed = true;
        }
        for(int i = 0; i < GameCanvas.sprites.length; i++)
        {
            if((GameCanvas.sprites[i].type < 22) && GameCanvas.sprites[i].enabled && GameCanvas.collides(this, GameCanvas.sprites[i]))
            {
                if(link == null)
                    GameCanvas.sprites[i].hp -= GameCanvas.sprites[i].shielding ? 5 : 10;
                else
                    GameCanvas.sprites[i].hp -= GameCanvas.sprites[i].shielding ? 8 : 15;
                if(GameCanvas.sprites[i].shielding)
                    GameCanvas.addScore(10);
                // Hitting its own link, such as the type 10 that set itself as link in
                // runController, advances that actor's state and marks it hurt instead of running
                // the death checks.
                if(link == GameCanvas.sprites[i])
                {
                    GameCanvas.sprites[i].state++;
                    GameCanvas.sprites[i].hurt = true;
                    GameCanvas.sprites[i].stamp = time;
                } else
                if(GameCanvas.sprites[i].hp <= 0)
                {
                    GameCanvas.sprites[i].dead = true;
                    GameCanvas.sprites[i].stamp = time;
                    GameCanvas.sprites[i].dir = 0;
                    GameCanvas.sprites[i].enabled = false;
                    if(GameCanvas.sprites[i].type == 4)
                        GameCanvas.addScore(200);
                    else
                    if(GameCanvas.sprites[i].type != 1)
                        GameCanvas.addScore(50);
                } else
                {
                    GameCanvas.sprites[i].knockback = x > GameCanvas.sprites[i].x ? -500 : 500;
                    if(GameCanvas.sprites[i].shielding)
                    {
                        GameCanvas.sprites[i].knockback /= 2;
                        GameCanvas.addScore(10);
                    }
                }
                GameCanvas.playSound(7);
                setType(22);
                stamp = time;
            }
        }

    }
    /**
     * Seven 125 ms frames, each symmetric: the right half comes from sheet and the left half from
     * its reflected copy, bottom-aligned on the foot line over a 48x21 base piece drawn on every
     * frame. Frames from 5 on show a single piece.
     */
    final void drawDeath(int px, int py)
    {
        if(state == 2 && 875 < time - stamp)
            return;
        int frame = (time - stamp) / 125;
        if(frame == 0)
        {
            drawRegion(px + 12, py + 24 - 22, 0, 11, 17, 22, 0);
            drawRegion((px + 12) - 16, py + 24 - 22, 0, 11, 16, 22, 8192);
        } else
        if(frame == 1)
        {
            drawRegion(px + 12, py + 24 - 37, 0, 33, 24, 37, 0);
            drawRegion((px + 12) - 23, py + 24 - 37, 0, 33, 23, 37, 8192);
        } else
        if(frame == 2)
        {
            drawRegion(px + 12, py + 24 - 24, 74, 21, 17, 24, 0);
            drawRegion((px + 12) - 16, py + 24 - 24, 74, 21, 16, 24, 8192);
        } else
        if(frame == 3)
        {
            drawRegion(px + 12, py + 24 - 27, 58, 21, 16, 27, 0);
            drawRegion((px + 12) - 15, py + 24 - 27, 58, 21, 15, 27, 8192);
        } else
        if(frame == 4)
        {
            drawRegion(px + 12, py + 24 - 34, 45, 21, 13, 34, 0);
            drawRegion((px + 12) - 12, py + 24 - 34, 45, 21, 12, 34, 8192);
        } else
        if(frame == 5)
            drawRegion((px + 12) - 12, py + 24 - 36, 21, 11, 24, 36, 0);
        else
            drawRegion(((px + 14) - 33) + 26, (py + 9) - 21, 24, 47, 15, 21, 0);
        drawRegion(px - 12, py + 1, 48, 0, 48, 21, 0);
    }
    final void drawSplash(int px, int py)
    {
        // Four 125 ms frames centred on the actor's left foot point; type 24 reads them from sheet
        // row 0 and type 23 from row 130. act removes the actor after 500 ms.
        int drawY = 130;
        if(type == 24)
            drawY = 0;
        int frame = (time - stamp) / 125;
        if(frame == 0)
            drawRegionMirrored(px - 5, py + 24 - 5, 0, drawY, 11, 11, 0);
        else
        if(frame == 1)
            drawRegionMirrored(px - 8, py + 24 - 8, 12, drawY, 17, 16, 0);
        else
        if(frame == 2)
            drawRegionMirrored(px - 8, py + 24 - 9, 0, drawY + 16, 17, 19, 0);
        else
            drawRegionMirrored(px - 9, py + 24 - 9, 20, drawY + 16, 19, 18, 0);
    }
    /**
     * Type 8 frames are 32x32 at source x 0 (idle), 31 and 63 (walk), 95 and 127 (swing), 159
     * (hurt) and 191 (dead), drawn 8 pixels higher. A dead actor shows 1000 ms solid, then blinks
     * until 3000 ms. The blade arc appears between 90 and 240 ms of a swing, the same window fight
     * checks for a hit.
     */
    final void drawSwordSwipe(int px, int py)
    {
        int frame = 0;
        if(dead)
        {
            if(time - stamp > 3000 || time - stamp > 1000 && (time - stamp) % 250 < 125)
                return;
            frame = 191;
        } else
        if(hurt)
            frame = 159;
        else
        if(attacking)
            frame = 95 + (((time - stamp) + 110) / 200 % 2) * 32;
        else
        if(knockback != 0)
            frame = 95;
        else
        if(dir != 0 || targetY != y)
            frame = (time / 200 % 2) * 32 + 31;
        drawer.drawImageMirrored(sprite, px, py - 8, 32, 32, frame, facingRight);
        if(attacking && time - stamp >= 90)
        {
            if(time - stamp < 140)
            {
                if(facingRight)
                {
                    drawRegionMirrored(px + 6, py - 21, 0, 0, 40, 21, 8282);
                    return;
                } else
                {
                    drawRegionMirrored(px + 5, py - 21, 0, 0, 40, 21, 90);
                    return;
                }
            }
            if(time - stamp < 190)
            {
                if(facingRight)
                {
                    drawRegionMirrored(px + 11, py - 21, 0, 21, 40, 16, 8282);
                    return;
                } else
                {
                    drawRegionMirrored(px + 5, py - 21, 0, 21, 40, 16, 90);
                    return;
                }
            }
            if(time - stamp < 240)
                if(facingRight)
                {
                    drawRegionMirrored(px + 18, py - 20, 0, 37, 40, 9, 8282);
                    return;
                } else
                {
                    drawRegionMirrored(px + 5, py - 20, 0, 37, 40, 9, 90);
                    return;
                }
        }
    }
    /**
     * Type 8 behaviour. More than 4 units away it walks in. Between 3 and 4 units, in states 0 and
     * 1, it hops back and lobs a type 43, counting lobs in state. From state 2, or once within 3
     * units, it closes to melee and swings within 1 unit when headed for the player's lane.
     */
    final void fight()
    {
        if(dead && time - stamp > 3000)
            removed = true;
        if(!enabled || dead)
            return;
        if(active)
            if(time - stamp < 1000)
            {
                return;
            } else
            {
                active = false;
            }
        if(hurt)
            if(knockback != 0)
                return;
            else
                hurt = false;
        if(attacking && time - stamp > 500)
            attacking = false;
        int side = x > GameCanvas.player.x ? -1 : 1;
        if(state < 2 && knockback == 0)
        {
            if(Math.abs(x - GameCanvas.player.x) > 0x40000)
            {
                dir = side;
                facingRight = dir > 0;
            } else
            if(Math.abs(x - GameCanvas.player.x) > 0x30000)
            {
                dir = 0;
                stamp = time;
                state++;
                // The hop back reuses knockback, which also blocks another lob until it has run
                // out.
                knockback = facingRight ? -1000 : 1000;
                Actor shot = new Actor(43);
                if(GameCanvas.player.x > x)
                {
                    shot.dir = 1;
                    shot.x = x + xS;
                } else
                {
                    shot.dir = -1;
                    shot.x = x - shot.xS;
                }
                shot.z = 0x10000;
                shot.y = y;
                shot.targetY = GameCanvas.player.y;
                // aim the lob so it lands where the player will be
                int distance = Math.abs(GameCanvas.player.x - shot.x) * 100;
                int flightTime;
                // flightTime is the gap divided by the closing speed: the shot's speed less the
                // player's speed along the shot's direction, in the percent units update uses. vz
                // then takes the form -height / time + gravity * time / 2, with update's fall
                // rate, for a shot starting 1 unit up.
                if(Math.abs(GameCanvas.player.dir) == 2)
                    flightTime = distance / (shot.maxSpeed - shot.dir * GameCanvas.player.dir * GameCanvas.player.dashSpd / 2);
                else
                    flightTime = distance / (shot.maxSpeed - shot.dir * GameCanvas.player.dir * GameCanvas.player.maxSpeed);
                shot.vz = -(shot.z << 8) / (flightTime >> 8) + 225 * flightTime / 400;
            }
        }
        if(!attacking && (state == 2 || Math.abs(x - GameCanvas.player.x) <= 0x30000))
            if(Math.abs(x - GameCanvas.player.x) < 0x10000 && targetY == GameCanvas.player.y)
            {
                attacking = true;
                stamp = time;
                dir = 0;
            } else
            {
                dir = side;
                facingRight = dir > 0;
                targetY = GameCanvas.player.y;
            }
        // The hit window is 90 to 240 ms into the swing, within half a unit of lane and height,
        // with the player in front. A shield facing the attacker halves the 500 knockback, recoils
        // the attacker by the opposite amount and scores 10 instead of dealing damage.
        if(attacking && !GameCanvas.player.hurt && time - stamp >= 90 && time - stamp < 240 && Math.abs(y - GameCanvas.player.y) < 0x8000 && Math.abs(z - GameCanvas.player.z) < 0x8000 && (!facingRight && side < 0 && x < GameCanvas.player.x + GameCanvas.player.xS || facingRight && side > 0 && x + xS > GameCanvas.player.x))
        {
            GameCanvas.player.knockback = side * 500;
            if(GameCanvas.player.shielding && GameCanvas.player.facingRight != facingRight)
            {
                GameCanvas.player.knockback /= 2;
                knockback = -GameCanvas.player.knockback;
                GameCanvas.addScore(10);
                return;
            }
            GameCanvas.player.takeDamage(10);
        }
    }
    /**
     * Type 43 behaviour. On reaching the ground it becomes a burst and hits every enabled actor of
     * type below 22 within 1 unit along x and height and half a lane. The damage is 10, or 5 with
     * 10 points against a shield, followed by a kill at 0 hp or a 500 push away, 250 when
     * shielded.
     */
    final void detonate()
    {
        if(z <= 0)
        {
            GameCanvas.playSound(7);
            setType(22);
            targetY = y;
            stamp = time;
            for(int i = 0; i < GameCanvas.sprites.length; i++)
            {
                Actor target = GameCanvas.sprites[i];
                if(target.type < 22 && target.enabled && Math.abs(target.x - x) < 0x10000 && Math.abs(target.z - z) < 0x10000
                        && Math.abs(target.y - y) < 0x8000)
                {
                    target.hp -= target.shielding ? 5 : 10;
                    if(target.shielding)
                        GameCanvas.addScore(10);
                    if(target.hp <= 0)
                    {
                        target.dead = true;
                        target.stamp = time;
                        target.dir = 0;
                        target.enabled = false;
                    } else
                    {
                        target.knockback = x > target.x ? -500 : 500;
                        if(target.shielding)
                            target.knockback /= 2;
                    }
                }
            }
            return;
        }
        // bounced back by the player's shield
        if(GameCanvas.player.shielding && dir > 0 ^ GameCanvas.player.facingRight && y == GameCanvas.player.y && x > GameCanvas.player.x && x + xS < GameCanvas.player.x + GameCanvas.player.xS)
        {
            dir = -dir;
            maxSpeed = maxSpeed * 140 / 100;
            vz = -(vz * 60) / 100;
            GameCanvas.addScore(10);
        }
    }
    /**
     * Blinks between two 31x25 frames every 250 ms, or every 125 ms when state is odd (250 / 2);
     * hurt shows frames 2 and 3.
     */
    final void drawPlate(int px, int py)
    {
        int frame;
        if(hurt)
            frame = 2 + time / 250 % 2;
        else
            frame = time / (250 / (state % 2 + 1)) % 2;
        drawer.drawFrameFromSheet(sprite, true, frame * 31, 124, px, py - 1, 31, 25, 0, 4444);
    }
    /**
     * Draws the 48x60 gate on the foot line and a chain of 6x8 links from its top up to screen row
     * 0. When active, the chain start climbs one pixel per 25 ms since stamp.
     */
    final void drawGate(int px, int py)
    {
        drawer.drawFrameFromSheet(sprite, true, 0, 48, px, py - 36, 48, 60, 0, 4444);
        if(active)
            py -= (time - stamp) / 25;
        for(int chainY = py - 36 + 3; chainY >= 0; chainY -= 8)
            drawer.drawFrameFromSheet(sheet, true, 0, 6, px + 22, chainY - 8, 6, 8, 0, 4444);
    }
    /**
     * Type 10 behaviour, alternating two phases by state parity. Even states keep a linked type 42
     * coming in from the level's right end in the player's lane; a hit on this actor by that
     * projectile makes state odd. Odd states turn the same linked actor into a type 11 gate that
     * drops and bounces. At state 5 or above, an active gate on its way up ends the fight.
     */
    final void runController()
    {
        if(!enabled || dead)
            return;
        if(hurt && time - stamp > 1000)
        {
            hurt = false;
            targetY = randomInt(4) << 16;
        }
        if(state % 2 == 0)
        {
            Actor linked;
            // A fresh projectile is made when none is linked or the player is carrying it. It
            // links back to this actor so attackNeighbors can report the hit.
            if(link != null && GameCanvas.player.link != link)
            {
                linked = (Actor)link;
            } else
            {
                linked = new Actor(42);
                linked.maxSpeed = 100;
                link = linked;
                linked.link = this;
                linked.x = GameCanvas.levelWidth << 16;
                linked.targetY = linked.y = GameCanvas.player.y;
                linked.facingRight = false;
                linked.dir = -1;
            }
            // send the projectile in again once it is gone
            if(linked.type == 22 && 875 < time - linked.stamp && !GameCanvas.objectList.contains(linked) || linked.removed)
            {
                // A removed projectile returns 20 faster; at ground level it turns round where it
                // is, otherwise it restarts from the right end on the ground. A finished burst is
                // turned back into a type 42 at speed 100 starting from the right end.
                if(linked.removed)
                {
                    linked.maxSpeed += 20;
                    linked.removed = false;
                    if(linked.z == 0)
                    {
                        linked.facingRight = !linked.facingRight;
                    } else
                    {
                        linked.x = GameCanvas.levelWidth << 16;
                        linked.vz = 0;
                        linked.z = 0;
                        linked.facingRight = false;
                    }
                } else
                if(linked.type == 22)
                {
                    linked.setType(42);
                    linked.maxSpeed = 100;
                    linked.x = GameCanvas.levelWidth << 16;
                    linked.facingRight = false;
                }
                linked.dir = linked.facingRight ? 1 : -1;
                linked.targetY = linked.y = GameCanvas.player.y;
                GameCanvas.objectList.addElement(linked);
                GameCanvas.objectsChanged = true;
                return;
            }
        } else
        if(state % 2 == 1 && !hurt)
        {
            Actor linked = (Actor)link;
            if(linked.type != 11)
            {
                linked.setType(11);
                // The gate starts 10 units up with an upward push, so it rises briefly and then
                // falls under gravity.
                linked.z = 0xa0000;
                linked.dir = 0;
                linked.vz = 0x10000;
                linked.removed = false;
                if(!GameCanvas.objectList.contains(linked))
                    GameCanvas.objectList.addElement(linked);
                // keep the player drawn on top
                GameCanvas.objectList.removeElement(GameCanvas.player);
                GameCanvas.objectList.addElement(GameCanvas.player);
                GameCanvas.objectsChanged = true;
                linked.state = 0;
                return;
            }
            if(linked.z == 0)
            {
                // On the ground the gate bounces back up with gravity off unless its drop count is
                // a multiple of four, in which case it stays down.
                if(linked.state % 4 != 0)
                {
                    linked.vz = 0x10000;
                    linked.gravity = false;
                    return;
                }
            } else
            {
                if(linked.vz > 0 && linked.active && state >= 5)
                {
                    // Defeat: every type 99 in sprites starts rising through updateHeight, the
                    // checkpoint advances and 1500 is scored.
                    for(int i = 0; i < GameCanvas.sprites.length; i++)
                    {
                        Actor other = GameCanvas.sprites[i];
                        if(other.type == 99)
                        {
                            other.jumping = true;
                            other.stamp = time;
                        }
                    }
                    dead = true;
                    GameCanvas.checkpointIndex++;
                    GameCanvas.addScore(1500);
                    GameCanvas.objectList.removeElement(linked);
                    GameCanvas.objectsChanged = true;
                    return;
                }
                if(linked.vz > 0 && linked.z >= 0xa0000)
                {
                    if(linked.active)
                    {
                        GameCanvas.objectList.removeElement(linked);
                        GameCanvas.objectsChanged = true;
                        link = null;
                        state++;
                        return;
                    }
                    linked.vz = 0;
                    // An inactive gate that has climbed to 10 units is moved above the player's
                    // centre and dropped again, with the drop counted in its state.
                    linked.setPosition(GameCanvas.player.x + GameCanvas.player.xS / 2 - linked.xS / 2, GameCanvas.player.y);
                    linked.gravity = true;
                    linked.state++;
                }
            }
        }
    }
    /**
     * seek stores stamp 10000 ms early when launching a jump, so time - 10000 - stamp is the time
     * since take-off: frame 2 for 200 ms, then 3, or 4 while falling in state 2.
     */
    final void drawBlock(int px, int py)
    {
        int frame;
        if(hurt)
            frame = 5;
        else
        if(jumping)
        {
            if(time - 10000 - stamp < 200)
                frame = 2;
            else
            if(state == 2 && vz < 0)
                frame = 4;
            else
                frame = 3;
        } else
            frame = time / 100 % 2;
        drawer.drawImageMirrored(sprite, px, py - 24, 48, 48, frame * 48, facingRight);
    }
    /**
     * Type 9 behaviour, always facing the player's centre. States 0 and 1 hop in place: after a
     * pause of maxSpeed ms it jumps. On landing it calls DisplayHolder.vibrate, cuts the pause by
     * 10 percent (1000, 900, 810) and for 200 ms pushes the player away, dealing 10 damage to a
     * grounded player in state 1. State 2 is a high leap aimed at the player.
     */
    final void seek()
    {
        if(!enabled || dead)
            return;
        facingRight = GameCanvas.player.x + GameCanvas.player.xS / 2 < x + xS / 2;
        if(state <= 1)
        {
            if(!attacking)
            {
                // maxSpeed is used as the pause between jumps here
                if(time - stamp > maxSpeed)
                {
                    attacking = true;
                    jumping = true;
                    vz = 0x20000;
                    // stamp is pushed 10000 ms back; on landing time - stamp then exceeds any
                    // pause, so the landing branch runs on the first call after touchdown.
                    stamp = time - 10000;
                    return;
                }
            } else
            if(!jumping)
            {
                if(time - stamp > maxSpeed)
                {
                    stamp = time;
                    try
                    {
                        // Any exception from the vibration call is swallowed so the landing still
                        // completes.
                        DisplayHolder.vibrate(100, 200);
                    }
                    catch(Exception e) { }
                    maxSpeed = maxSpeed * 9 / 10;
                    return;
                }
                if(time - stamp > 200)
                {
                    state = 1;
                    attacking = false;
                    return;
                }
                if(state == 0)
                {
                    GameCanvas.player.knockback = facingRight ? -1000 : 1000;
                    return;
                }
                if(!GameCanvas.player.hurt && GameCanvas.player.z == 0)
                {
                    GameCanvas.player.knockback = facingRight ? -1000 : 1000;
                    GameCanvas.player.takeDamage(10);
                    return;
                }
            }
        } else
        if(state == 2)
        {
            if(!attacking && !jumping)
            {
                attacking = true;
                jumping = true;
                vz = 393216;
                dir = 0;
                // -1 marks the leap speed as not chosen yet; the next branch replaces it at the
                // apex.
                maxSpeed = -1;
                stamp = time - 10000;
                return;
            }
            if(attacking && jumping && maxSpeed == -1 && vz < 0)
            {
                // at the top of the jump: pick a speed that lands on the player
                int airTime = computeSqrt(2 * z * 100 / 225);
                maxSpeed = 1600 * (GameCanvas.player.x + GameCanvas.player.xS / 2 - x - xS / 2) / 24 / airTime;
                if(GameCanvas.player.dir != 1 && GameCanvas.player.dir != -1)
                    maxSpeed += GameCanvas.player.dir * GameCanvas.player.speed * GameCanvas.player.dashSpd / 200;
                else
                    maxSpeed += GameCanvas.player.dir * GameCanvas.player.speed * GameCanvas.player.maxSpeed / 100;
                dir = 1;
                vz = 0;
                targetY = GameCanvas.player.targetY;
                return;
            }
            if(attacking && !jumping)
            {
                // Landing from the leap stops it and leaves it hurt until update clears that after
                // 250 ms. It then returns to state 0 with a 1000 ms pause, or dies for 1000 points
                // once hp has reached 6.
                if(dir != 0)
                {
                    dir = 0;
                    hurt = true;
                    stamp = time;
                    return;
                }
                if(!hurt)
                {
                    attacking = false;
                    state = 0;
                    maxSpeed = 1000;
                    if(hp >= 6)
                    {
                        dead = true;
                        GameCanvas.checkpointIndex++;
                        GameCanvas.addScore(1000);
                        return;
                    }
                }
            }
        } else
        {
            if(dir != 0)
            {
                dir = 0;
                attacking = false;
                stamp = time;
                return;
            }
            if(time - stamp > 250)
            {
                state = 0;
                maxSpeed = 1000;
            }
        }
    }
    /**
     * 42 + (z * 16 >> 16) pixels show, so at z = -yS (-2.625 units, 42 pixels) nothing is drawn
     * and at z 0 all 42 are. Idle frame 0 is drawn as two pieces; moving frames 1 and 2 are drawn
     * whole. Hit and dead states show the bottom piece, blinking every 250 ms when dead.
     */
    final void drawStrip(int px, int py)
    {
        if(z <= -yS)
            return;
        if(!dead && !active && !hurt)
        {
            int frame = 0;
            if(vz != 0)
                frame = time / 250 % 3;
            if(z > 0)
                z = 1;
            int visible = 42 + (z * 16 >> 16);
            if(frame == 0)
            {
                if(visible > 21)
                {
                    drawer.drawImageClipped(sprite, px, py + 24 - 21, 18, visible - 21, 0, 21);
                    visible = 26;
                }
                visible -= 5;
                if(visible > 0)
                {
                    drawer.drawImageClipped(sprite, px, py + 24 + 5 - 21 - 21, 18, visible, 0, 0);
                    return;
                }
            } else
            {
                drawer.drawImageClipped(sprite, px, py + 24 - 42, 18, visible, frame * 18, 0);
            }
            return;
        }
        if(!dead || time / 250 % 2 == 0)
            drawer.drawImageClipped(sprite, px, py + 24 - 21, 18, 21, 0, 21);
        if(hurt)
        {
            // patrol set stamp 170 ms ahead, so rise starts at 0 and grows one pixel per 20 ms;
            // 340 ms after the hit it is 17 pixels.
            int rise = (time + 170 - stamp) / 20;
            drawer.drawImageClipped(sprite, px, py + 24 + 5 - 21 - rise, 18, rise, 0, 0);
        }
    }
    /**
     * Type 5 behaviour. Buried at z of -yS or below, it travels to a target point and surfaces
     * when in the target lane within a quarter unit. After 1000 ms up it sinks again and forgets
     * the target. Touching the player deals 5 damage and a 700 push; against a shield it turns the
     * player around and reverses the push for 10 points.
     */
    final void patrol()
    {
        if(dead && time - stamp > 3000)
            removed = true;
        if(!enabled || dead)
            return;
        if(active && time - stamp > 500)
        {
            active = false;
            hurt = true;
            stamp = time + 170;
        }
        if(!GameCanvas.player.hurt && GameCanvas.collides(GameCanvas.player, this) && GameCanvas.player.knockback == 0)
        {
            GameCanvas.player.knockback = GameCanvas.player.facingRight ? -700 : 700;
            if(GameCanvas.player.shielding)
            {
                GameCanvas.addScore(10);
                GameCanvas.player.facingRight = !GameCanvas.player.facingRight;
                GameCanvas.player.knockback = -GameCanvas.player.knockback;
            } else
            {
                GameCanvas.player.takeDamage(5);
            }
        }
        // Rising above z 0 resets it to ground level and restarts the 1000 ms surfaced timer.
        if(z > 0)
        {
            stamp = time;
            vz = 0;
            z = 0;
        }
        if(z <= -yS)
        {
            vz = 0;
            // remember where the player stands, packed as x and lane
            if(GameCanvas.player.dir == 0 && GameCanvas.player.targetY == GameCanvas.player.y)
                state = GameCanvas.player.x >> 12 << 12 | GameCanvas.player.y >> 12;
            int targetX = GameCanvas.player.x;
            int targetLane = GameCanvas.player.y;
            if(state != -1)
            {
                // Example: a player at x 0x53A7F in lane 2 packs to 0x53000 | 0x20 = 0x53020,
                // giving targetX 0x53000 and targetLane 0x20 << 12 = 0x20000. state -1 means no
                // stored point, so it follows the player directly.
                targetX = state >> 12 << 12;
                targetLane = (state & 0xfff) << 12;
            }
            if(y == targetLane && Math.abs(x - targetX) < 0x4000)
            {
                z = -yS + 1;
                vz = 0x10000;
                dir = 0;
            } else
            {
                dir = x > targetX ? -1 : 1;
                targetY = targetLane;
            }
        } else
        if(vz == 0 && time - stamp > 1000)
        {
            vz = -0x10000;
            state = -1;
        }
    }
    /**
     * Type 99 height follows a 2000 ms linear ramp between 0 and 2 units, set by jumping and stamp
     * alone. Rising, z is elapsed / 1000 units and holds at 2 afterwards; lowering is the mirror
     * image down to 0. Switches rewrite stamp so the ramp can reverse midway.
     */
    final void updateHeight()
    {
        if(jumping)
        {
            if(time > stamp + 2000)
                z = 0x20000;
            else
                z = ((time - stamp) << 16) / 1000;
        } else
        if(time > stamp + 2000)
            z = 0;
        else
            z = (((2000 - time) + stamp) << 16) / 1000;
    }
    /**
     * Draws a fixed 11x32 piece at px + 21 beside a two-frame 21x32 piece (source x 0 or 32, 250
     * ms each), replaced by the still at x 53 once hurt or dead.
     */
    final void drawIcon(int px, int py)
    {
        drawer.drawFrameFromSheet(sprite, true, 21, 74, px + 21, py - 8, 11, 32, 0, 4444);
        if(!hurt && !dead)
        {
            int frame = time / 250 % 2;
            drawer.drawFrameFromSheet(sprite, true, frame * 32, 74, px, py - 8, 21, 32, 0, 4444);
            return;
        } else
        {
            drawer.drawFrameFromSheet(sprite, true, 53, 74, px, py - 8, 21, 32, 0, 4444);
            return;
        }
    }
    final void drawPulse(int px, int py)
    {
        // Frames run 0, 1, 2 at 200 ms steps, then back through 1 and 0 at 600 and 800 ms and stay
        // 0; 700 ms gives 3, folded to 4 - 3 = 1.
        int frame = (time - stamp) / 200;
        if(frame > 2)
            frame = 4 - frame;
        if(frame < 0)
            frame = 0;
        drawer.drawFrameFromSheet(sprite, true, frame * 52, 156, px, ((py + 24) - 50), 52, 50, 0, 4444);
    }
    /**
     * Alive, it draws a 24x14 base, using another frame for the first 1000 ms after stamp, over a
     * column of six 8x8 links whose first two are nudged right. After that window a small ring is
     * added; state above 0 picks arcColors[state - 1], and state 0 keeps the current colour. Dead,
     * the links spread left over 1000 ms and fan out vertically with z.
     */
    final void drawSpinner(int px, int py)
    {
        if(!dead)
        {
            if(time - stamp < 1000)
                drawer.drawFrameFromSheet(sprite, true, 24, 56, px, ((py + 24) - 14), 24, 14, 0, 4444);
            else
            {
                drawer.drawFrameFromSheet(sprite, true, 0, 56, px, ((py + 24) - 14), 24, 14, 0, 4444);
                if(state > 0)
                    canvasGraphics.setColor(arcColors[state - 1]);
                canvasGraphics.drawArc(px + 1, (((py + 24) - 14) + 4), 2, 6, 0, 360);
            }
            for(int segment = 0; segment < 6; segment++)
            {
                drawer.drawFrameFromSheet(sprite, true, 384, 56, (px + 24) - 8, py + 24 + segment * 8, 8, 8, 0, 4444);
                if(segment < 2)
                    px++;
            }

            return;
        }
        int elapsed = time - stamp;
        if(elapsed > 1000)
            elapsed = 1000;
        for(int segment = 0; segment < 6; segment++)
            drawer.drawFrameFromSheet(sprite, true, 384, 56, (px + 24) - 8 - (elapsed * segment * 8) / 1000, (py + 24) - 8 + ((-6 + segment * 8) * (z >> 2)) / 49152, 8, 8, 0, 4444);

        drawer.drawFrameFromSheet(sprite, true, 0, 56, px, ((py + 24) - 14), 24, 14, 0, 4444);
    }
    final void drawSparkle(int px, int py)
    {
        int frame = (time / 200) % 8;
        // source x, widths and heights of the eight frames
        if(sparkleFrames == null)
            sparkleFrames = new int[] {
                0, 6, 16, 29, 41, 47, 57, 70, 6, 10, 
                13, 12, 6, 10, 13, 12, 13, 12, 6, 10, 
                13, 12, 6, 10
            };
        // Frames 2 and 6 are drawn 3 pixels left and 3 pixels lower.
        if(frame % 4 == 2)
        {
            px -= 3;
            py += 3;
        }
        drawer.drawImageClipped(sprite, px, (py + 24) - 13, sparkleFrames[frame + 8], sparkleFrames[frame + 16], sparkleFrames[frame], 0);
    }
    /**
     * Type 6 behaviour. In state 0 it walks at the player and hops with vz 2.0 when within 2 units
     * centre to centre. In any other state it rides on the player, half a unit toward the player's
     * facing and half a unit up, turned to face the player. Once knocked above 8 units while hurt
     * it is removed.
     */
    final void moveStep()
    {
        if(dead || !enabled)
            return;
        if(hurt)
        {
            if(z > 0x80000)
            {
                dead = true;
                removed = true;
                GameCanvas.objectList.removeElement(this);
                GameCanvas.objectsChanged = true;
            }
            return;
        }
        if(state == 0)
        {
            targetY = GameCanvas.player.y;
            facingRight = GameCanvas.player.x > x;
            dir = facingRight ? 1 : -1;
            if(!jumping && Math.abs(GameCanvas.player.x + GameCanvas.player.xS / 2 - x - xS / 2) < 0x20000)
            {
                jumping = true;
                vz = 0x20000;
            }
        } else
        {
            // clinging to the player
            gravity = false;
            jumping = false;
            y = GameCanvas.player.y;
            z = GameCanvas.player.z + 0x8000;
            x = GameCanvas.player.facingRight ? GameCanvas.player.x + 0x8000 : GameCanvas.player.x - 0x8000;
            facingRight = !GameCanvas.player.facingRight;
            dir = 0;
            vz = 0;
        }
    }
    /**
     * Type 12 behaviour. GameCanvas.sprites[0] and [1] act as a marker and a wave timer, and follow
     * this actor along x while it lives. Once dead, it throws out random bursts until the marker's
     * stamp passes, then falls and moves the checkpoint on after 2000.
     */
    final void spawnWave()
    {
        // sprites[0] and sprites[1] are read without checks, so both must exist before a type 12
        // acts.
        Actor marker = GameCanvas.sprites[0];
        Actor timer = GameCanvas.sprites[1];
        if(!dead)
        {
            marker.x = x - 20480;
            timer.x = x - 155648;
        }
        if(!enabled)
            return;
        if(dead)
        {
            if(state == 0)
                if(time - marker.stamp < 0)
                {
                    // A burst appears with probability (time - stamp) * 5 / 1000, and stamp is
                    // reset on every call, so at 50 ms ticks about one call in four makes one.
                    // Each burst lands under 3 units behind x and under 4 units up.
                    if(randomInt(1000) < (time - stamp) * 5)
                    {
                        GameCanvas.playSound(7);
                        Actor burst = new Actor(22);
                        burst.x = x - (randomInt(48) << 12);
                        burst.y = y;
                        burst.z = randomInt(64) << 12;
                    }
                    stamp = time;
                } else
                {
                    state = 1;
                    gravity = true;
                    dir = -1;
                    maxSpeed = 100;
                    marker.stamp = time;
                    marker.dead = true;
                    timer.dead = true;
                    timer.stamp = time;
                    timer.gravity = true;
                }
            if(state == 1)
            {
                if(time - stamp > 2000)
                {
                    marker.dead = true;
                    GameCanvas.checkpointIndex++;
                    state = 2;
                }
                if(z == 0)
                    dir = 0;
            }
        } else
        {
            // Wave cycle: 3500 ms after the last spawn, a kind is chosen into timer.state and
            // timer.stamp restarts. 1000 ms later the kind is copied into state, marker.stamp
            // starts a 400 ms lead and timer.stamp is set 2000 ms back so neither wait blocks.
            // After those 400 ms the wave spawns and state returns to 0.
            if(time - timer.stamp < 1000)
                return;
            if(time - stamp < 3500)
                return;
            if(time - timer.stamp < 2000 && state == 0)
            {
                state = timer.state;
                marker.stamp = time;
                timer.stamp = time - 2000;
            } else
            if(state == 0)
            {
                // every fifth wave is a cart
                timer.stamp = time;
                // spawnCount is static, so every type 12 shares one count. A kind drawn as 3 is
                // redrawn while restrictSpawns is set.
                spawnCount++;
                do
                {
                    if(spawnCount % 5 == 0)
                        timer.state = 5;
                    else
                        timer.state = 1 + randomInt(4);
                } while(restrictSpawns && timer.state == 3);
            }
            if(state >= 1 && time - marker.stamp > 400)
            {
                if(state == 1)
                {
                    // Kind 1 makes four type 44, one per lane 0 to 3, at x + 2, x + 1, x and x -
                    // 1. Kinds 2, 3 and 4 each make one type 5, 6 or 45 here. Kind 5 makes a cart
                    // that is already enabled and heading left.
                    for(int i = 0; i < 4; i++)
                    {
                        Actor spawned = new Actor(44);
                        spawned.setPosition((x - (i << 16)) + 0x20000, i << 16);
                        spawned.dir = -1;
                    }

                } else
                if(state == 2)
                {
                    new Actor(5).setPosition(x, y);
                } else
                if(state == 3)
                {
                    new Actor(6).setPosition(x, y);
                } else
                if(state == 5)
                {
                    Actor spawned = new Actor(2);
                    spawned.setPosition(x, y);
                    spawned.enabled = true;
                    spawned.facingRight = false;
                    spawned.dir = -1;
                    spawned.state = 0;
                } else
                if(state == 4)
                {
                    Actor spawned = new Actor(45);
                    spawned.setPosition(x, y);
                    spawned.targetY = GameCanvas.player.y;
                    spawned.facingRight = true;
                    spawned.dir = -1;
                }
                stamp = time;
                state = 0;
            }
        }
    }
    // fixed-point square root by eight Newton steps
    static final int computeSqrt(int value)
    {
        // Input and result are 16.16, and the first guess is (value + 1.0) / 2. Example: 4.0 goes
        // 2.5, 2.05, 2.0006 and settles on 2.0 (0x20000). The long cast keeps value << 16 from
        // overflowing.
        int guess = value + 0x10000 >> 1;
        for(int step = 0; step < 8; step++)
            guess = guess + (int)(((long)value << 16) / guess) >> 1;
        return guess;
    }
    static final int randomInt(int bound)
    {
        // bound must be positive. A new Random is made on every call.
        return Math.abs(new Random().nextInt()) % bound;
    }
    /**
     * Shared drawing targets that must be set before render; render changes the clip and colour of
     * canvasGraphics.
     */
    static Graphics canvasGraphics;
    static SpriteDrawer drawer;
    /**
     * Left edge of the box along the level in 16.16 units; centre calculations use x + xS / 2.
     */
    int x;
    int z;
    int y;
    int startX;
    int startY;
    /**
     * Signed movement: -2 to 2 for the player, where magnitude 2 is a dash using dashSpd; seek
     * uses 1 with a signed maxSpeed.
     */
    int dir;
    int vz;
    /**
     * Lane the actor heads toward; update steps y to it and snaps on arrival.
     */
    int targetY;
    /**
     * Copy of the type 1 actor's z taken on each of its updates.
     */
    static int playerZ;
    /**
     * Static, so shared by every actor, though only the player paths set them: the |dir| before
     * the last speed change, and whether the current jump has had its second push.
     */
    static int prevSpeed;
    static boolean doubleJumped;
    /**
     * When set, spawnWave never picks kind 3, the type 6 wave.
     */
    static boolean restrictSpawns;
    int type;
    /**
     * Image cache indexed by slot; it must be allocated before loadImage runs.
     */
    static Image images[];
    Image sprite = null;
    /**
     * Shared atlas for trails, effects and reflected regions, separate from the per-type sprite.
     */
    Image sheet = null;
    boolean hurt;
    boolean shielding;
    /**
     * Meaning depends on type: switch on (100), stunned (8), volley mode (4), surfacing hit (5),
     * gate ready (11).
     */
    boolean active;
    boolean dead;
    boolean jumping;
    boolean attacking;
    boolean removed;
    boolean falling;
    boolean enabled;
    boolean facingRight;
    boolean gravity;
    /**
     * Per-type phase or counter: attack kind for the player, pass count for the cart, lob count
     * for type 8, wave kind for type 12, packed target for type 5, former type for a burst made
     * from a cart.
     */
    int state;
    /**
     * Either an Actor (carried projectile, launching boss, platform or gate) or, for a type 100 in
     * state 1, a short[] terrain area {col, row, cols, rows}.
     */
    Object link;
    /**
     * Shared clock, treated as milliseconds; every timed phase measures time - stamp.
     */
    static int time;
    int stamp;
    int hp;
    /**
     * Signed push whose magnitude update counts down by 2 per ms while x slides in its direction.
     */
    int knockback;
    /**
     * Percent scale on update's step; 100 is normal, and gravity divides by it.
     */
    int speed = 100;
    int maxSpeed;
    int dashSpd;
    /**
     * Box width and height in 16.16 units; render also uses them as draw size, xS >> 12 pixels.
     */
    int xS;
    int yS;
    static int trailW[] = null;
    static byte frameOffset[] = null;
    /**
     * Indexed by state - 1 in drawSpinner.
     */
    static int arcColors[] = {
        0, 65280, 255, 0xff0000, 0xffff00
    };
    static int sparkleFrames[];
    static int spawnCount = 0;

}
