/*
 * Represents a map object from the server that is either one sprite (type 128, with type 129 first
 * linked to a parent) or a container (types 32 to 34, all turned into 34) that holds child
 * Creatures stored relative to it. readFields parses the first record and calls load to request a
 * sprite sheet. onLoad later stores that sheet and asks the map to re-sort. advance drives
 * animation and the icon and number timers, and recurses into children. paint projects positions
 * isometrically and draws frame, number, icon or name, and containers paint their children with
 * their own direction. modify applies server update codes, and link moves a creature into or out
 * of a container by converting between map and container-local coordinates.
 */
package com.lorvitor;

import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class Creature extends WorldObject implements ImageListener {
   private Vector children;
   private WorldObject parent;
   /**
    * Walk-cycle offsets added to a base frame, indexed by tick % 4, so the frames go base, base+1,
    * base, base+2.
    */
   private static int[] frameOffsets = new int[]{0, 1, 0, 2};
   /**
    * Together with dirDy this is the unit vector for rotation 0..3: (1,0), (0,1), (-1,0), (0,-1).
    * It is used as cosine and sine to turn coordinates by quarter turns.
    */
   private static int[] dirDx = new int[]{1, 0, -1, 0};
   private static int[] dirDy = new int[]{0, 1, 0, -1};
   /**
    * Packed with red in bits 16-23, green in 8-15 and blue in 0-7, as paint unpacks it. It is
    * replaced only when the record has trailing color bytes.
    */
   private int color = 16711680;
   String name = new String();
   /**
    * -1 means no icon. Otherwise it picks a 32x32 cell of MapCanvas.smilesImage in a three-column
    * grid, so index 4 is column 1, row 1.
    */
   private int effectIndex = -1;
   private int effectTimer;
   private int animTime;
   private int prevX;
   private int prevY;
   private int damage;
   /**
    * -1 means no floating number. Otherwise it counts milliseconds since modify code 16.
    */
   private int textTimer = -1;

   Creature() {
   }

   /**
    * The stream must be positioned just after the type, which is already in typeId. Type 129 first
    * attaches to the parent id that precedes the normal fields, and is then parsed exactly like
    * 128.
    */
   public final void readFields(InputStream in) throws IOException {
      if (this.typeId == 129) {
         this.link(DataIO.readInt(in));
         this.typeId = 128;
      }

      // Both default to 1 so that the (frame - 1) << 5 footprint offsets in paintAt and link come
      // out as zero.
      this.primaryFrame = 1;
      this.secondaryFrame = 1;
      if (this.typeId == 128) {
         this.id = DataIO.readInt(in);
         this.setPosition(DataIO.readUnsignedShort(in), DataIO.readUnsignedShort(in), 0);
         this.rotation = DataIO.readUnsignedByte(in);
         this.pose = DataIO.readUnsignedByte(in);
      } else if (this.typeId == 32 || this.typeId == 33 || this.typeId == 34) {
         this.id = DataIO.readInt(in);
         this.setPosition(DataIO.readUnsignedShort(in), DataIO.readUnsignedShort(in), 0);
         this.rotation = DataIO.readUnsignedByte(in);
         this.auxValue = DataIO.readUnsignedByte(in);
         // A zero auxValue gives a speed of 8, any other value gives 4.
         this.speed = this.auxValue == 0 ? 8 : 4;
         this.children = new Vector();
         WorldObject child;
         if (this.typeId == 33) {
            child = WorldObject.readObject(in);
            ((Creature)child).parent = this;
            this.children.addElement(child);
         } else if (this.typeId == 34) {
            int count = DataIO.readUnsignedByte(in);

            for(int index = 0; index < count; ++index) {
               child = WorldObject.readObject(in);
               if (child != null) {
                  ((Creature)child).parent = this;
                  this.children.addElement(child);
               }
            }
         }

         // Turning all three into 34 lets load, unload, advance and paint test a single container
         // type.
         this.typeId = 34;
         this.load();
      } else {
         this.id = DataIO.readInt(in);
         int cellX;
         int cellY;
         this.setPosition(cellX = DataIO.readUnsignedShort(in), cellY = DataIO.readUnsignedShort(in), 0);
         this.rotation = 0;
         // Centre the view on this cell
         MapCanvas.scrollX = (cellX - cellY << 5) - Game.screenWidth / 2;
         MapCanvas.scrollY = (cellX + cellY + 1 << 5) / 2 - Game.screenHeight / 2;
      }

      if (this.typeId == 128) {
         this.name = DataIO.readString(in);
         this.auxValue = DataIO.readUnsignedShort(in);
         // The color is optional trailing data: a short for the low 16 bits, then a byte for bits
         // 16-23. It is read only while the stream still has bytes.
         if (in.available() != 0) {
            this.color = DataIO.readUnsignedShort(in) | DataIO.readUnsignedByte(in) << 16;
         }

         this.load();
      }

      System.out.println(new StringBuffer().append("Creature ").append(this.posX).append(" ").append(this.posY).append(" ").append(this.rotation).append(" ").append(this.name).append(" ").append(this.auxValue).append(" ").append(this.typeInfo).toString());
   }

   /**
    * Requests the sheet in category 128 or 32, keyed by auxValue, with this object as listener.
    * The loader reports back through onLoad.
    */
   public final void load() {
      if (this.typeId == 128) {
         ResourceLoader.requestLoad(128, this.auxValue, this.auxValue, this);
      } else if (this.typeId == 34) {
         ResourceLoader.requestLoad(32, this.auxValue, this.auxValue, this);
      }

      // If the image is already present, frames are updated right away; otherwise onLoad
      // supplies it later.
      if (this.typeInfo != null) {
         this.updateFrames();
      }

   }

   /**
    * Must use the same category and auxValue as load, which is why modify code 5 calls this before
    * changing auxValue.
    */
   public final void unload() {
      if (this.typeId == 128) {
         ResourceLoader.release(128, this.auxValue, this);
      } else if (this.typeId == 34) {
         ResourceLoader.release(32, this.auxValue, this);
      }

   }

   /**
    * A type-128 child adds its parent's position without rotation, so parent (100,50) and child
    * (32,0) give (132,50). All other cases return the stored position.
    */
   final int[] getPosition() {
      return this.parent != null && this.typeId == 128 ? new int[]{this.posX + this.parent.posX, this.posY + this.parent.posY} : new int[]{this.posX, this.posY};
   }

   public final void advance(int elapsed) {
      super.advance(elapsed);
      this.animTime += elapsed;
      if (this.effectIndex != -1) {
         this.effectTimer += elapsed;
         // The icon disappears once 5000 ms have passed since modify code 1 reset the timer.
         if (this.effectTimer >= 5000) {
            this.effectIndex = -1;
         }
      }

      Enumeration childEnum;
      if (this.typeId == 34) {
         // Only containers own a children vector, so only they pass time on to their children.
         for(childEnum = this.children.elements(); childEnum.hasMoreElements(); ((WorldObject)childEnum.nextElement()).advance(elapsed)) {
         }
      }

      if (this.textTimer != -1) {
         this.textTimer += elapsed;
         if (this.textTimer >= 2000) {
            this.textTimer = -1;
         }
      }

   }

   public final void paint(Graphics graphics) {
      // Screen coordinates are world coordinates minus the scroll, hence the negated offsets.
      // Top-level objects use base rotation 0.
      this.paintAt(graphics, -MapCanvas.scrollX, -MapCanvas.scrollY, 0);
   }

   /**
    * baseRotation is the parent's direction. The position is turned by that many quarter turns and
    * the directions add. With baseRotation 1, local (32,0) becomes (0,32), giving screenX = -32 +
    * offsetX and adding 16 to screenY.
    */
   private void paintAt(Graphics graphics, int offsetX, int screenY, int baseRotation) {
      int dir = (this.rotation + baseRotation) % 4;
      int rotatedX = this.posX * dirDx[baseRotation] - this.posY * dirDy[baseRotation];
      int rotatedY = this.posX * dirDy[baseRotation] + this.posY * dirDx[baseRotation];
      // Isometric projection of the rotated position
      int screenX = rotatedX - rotatedY + offsetX;
      screenY += (rotatedX + rotatedY) / 2;
      if (this.typeInfo == null) {
         System.err.println(new StringBuffer().append("Null image for ").append(this.typeId).append(" ").append(this.auxValue).toString());
      } else if (this.typeId == 128) {
         // One animation step every 150 ms.
         int tick = this.animTime / 150;
         int pose;
         // Icon 11 shown while standing in pose 0 plays the pose-2 animation, timed from the
         // icon's own timer. moveDuration -1 marks a creature that is not moving.
         if (this.pose == 0 && this.effectIndex == 11 && this.moveDuration == -1) {
            pose = 2;
            tick = this.effectTimer / 150;
         } else {
            pose = this.pose;
         }

         int frame = -1;
         if (this.typeInfo.userData != null) {
            // A sheet with userData first tries lookupFrame, with column 1 while moving and
            // otherwise 0 or pose + 1. -1 falls back to the fixed layouts below.
            frame = this.lookupFrame(dir, this.moveDuration != -1 ? 1 : (pose == 0 ? 0 : pose + 1), tick);
         }

         int value;
         if (pose >= 2) {
            if (this.typeInfo.userData != null) {
               if (frame == -1) {
                  // userData is split into two halves, the first for directions 0-1 and the second
                  // for 2-3. For example, a length of 8, tick 5 and dir 3 give index 1 + 4 = 5.
                  value = this.typeInfo.userData.length / 2;
                  frame = this.typeInfo.userData[tick % value + (dir < 2 ? 0 : value)];
               }
            } else if (this.auxValue != 0 && this.auxValue != 128) {
               if (this.auxValue != 64 && this.auxValue != 192) {
                  if (this.auxValue == 3) {
                     frame = 8 + tick % 2 + (dir < 2 ? 0 : 2);
                  } else if (dir < 2) {
                     frame = 0;
                  } else if (this.auxValue != 0 && this.auxValue != 2 && this.auxValue != 4 && this.auxValue != 5 && this.auxValue != 128) {
                     frame = 4;
                  } else {
                     frame = 3;
                  }
               } else {
                  frame = frameOffsets[this.effectTimer / 150 % 4] + (dir < 2 ? 0 : 3);
               }
            } else {
               frame = 6 + tick % 3 + (dir < 2 ? 0 : 3);
            }
         } else {
            if (frame == -1) {
               frame = 0;
               // Directions 2-3 start from a second frame block. Its offset is half the sheet when
               // userData[0] is 16, otherwise 4 or 3 depending on auxValue.
               if (dir >= 2) {
                  if (this.typeInfo.userData != null && this.typeInfo.userData[0] == 16) {
                     value = this.typeInfo.getFrameCount() / 2;
                  } else {
                     value = this.auxValue > 2 && (this.auxValue < 4 || this.auxValue >= 129) && this.auxValue != 130 && this.auxValue < 132 ? 4 : 3;
                  }

                  frame += value;
               }

               // Pose 0 adds the walk-cycle offset only while moving. Pose 1 uses frame 6 or 7 for
               // auxValue 10-127 and base + 3 otherwise.
               if (pose != 1) {
                  if (this.moveDuration != -1) {
                     frame += frameOffsets[tick % 4];
                  }
               } else if (this.auxValue >= 10 && this.auxValue < 128) {
                  frame = dir < 2 ? 6 : 7;
               } else {
                  frame += 3;
               }
            }
         }

         // Directions 1 and 3 draw with transform value 2, and 0 and 2 with 0.
         value = dir != 0 && dir != 2 ? 2 : 0;
         if (this.auxValue < 257) {
            screenY += 16;
         }

         this.typeInfo.drawFrameRegion(graphics, frame, screenX, screenY, value);
         // Labels are placed above the sprite's top, using the Y offset of frame 0.
         int labelY = screenY - (this.typeInfo.getOffsetY(0) + 2);
         if (this.textTimer != -1) {
            graphics.setClip(0, 0, Game.screenWidth, Game.screenHeight);
            // The number fades linearly, so at 1000 ms it uses 255 - 127 = 128. It goes in the
            // green channel when positive and the red one otherwise, ORed with full alpha, and
            // rises one pixel every 30 ms.
            int fade = 255 - this.textTimer * 255 / 2000;
            graphics.setColor((fade << (this.damage > 0 ? 8 : 16)) | -16777216);
            graphics.drawString((this.damage > 0 ? "+" : "") + this.damage, screenX, labelY - Game.lineHeights[0] - this.textTimer / 30, 17);
         } else if (this.effectIndex != -1) {
            // The clip is the 32x32 area above the label, and the image is shifted so the chosen
            // cell lands in it. For index 4, the image is drawn at (screenX - 48, labelY - 64).
            graphics.setClip(screenX - 16, labelY - 32, 32, 32);
            graphics.drawImage(MapCanvas.smilesImage, screenX - 16 - (this.effectIndex % 3 << 5), labelY - 32 - (this.effectIndex / 3 << 5), 20);
         } else if (MapCanvas.echoEnabled) {
            graphics.setClip(0, 0, Game.screenWidth, Game.screenHeight);
            if (this == MapCanvas.activeCell) {
               graphics.setColor(0, 128, 0);
            } else if (this.name.length() != 0 && this.name.charAt(0) == '#') {
               graphics.setColor(255, 128, 0);
            } else {
               graphics.setColor(this.color >> 16 & 255, this.color >> 8 & 255, this.color & 255);
            }

            graphics.drawString(this.name, screenX, labelY - Game.lineHeights[0], 17);
         }
      } else {
         int frame;
         // Container frames are 0 for directions 0-1, and 1 for 2-3 unless userData[0] is 25,
         // which uses frame 2.
         if (dir < 2) {
            frame = 0;
         } else if (this.typeInfo.userData != null && this.typeInfo.userData[0] == 25) {
            frame = 2;
         } else {
            frame = 1;
         }

         int flip = dir != 0 && dir != 2 ? 2 : 0;
         this.typeInfo.drawFrameRegion(graphics, frame, screenX, screenY + (this.auxValue < 2 ? 16 : 0), flip);
         int childX = screenX;
         int childY = screenY;
         // Child drawing starts at the footprint corner for the current direction. For example,
         // primaryFrame 3 moves it by 64 px across and 32 px down.
         if (dir == 1 || dir == 2) {
            childX = screenX + (this.primaryFrame - 1 << 5);
            childY = screenY + (this.primaryFrame - 1 << 5) / 2;
         }

         if (dir == 2 || dir == 3) {
            childX -= this.secondaryFrame - 1 << 5;
            childY += (this.secondaryFrame - 1 << 5) / 2;
         }

         Enumeration childEnum = this.children.elements();

         while(childEnum.hasMoreElements()) {
            Creature child = (Creature)childEnum.nextElement();
            child.paintAt(graphics, childX, childY, dir);
         }

         // When userData[0] is 25, the next frame is drawn after the children so that it covers
         // them.
         if (this.typeInfo.userData != null && this.typeInfo.userData[0] == 25) {
            this.typeInfo.drawFrameRegion(graphics, frame + 1, screenX, screenY, flip);
         }
      }

   }

   /**
    * A code byte is followed by that code's payload, and an unknown code reads nothing more. Code
    * 0 uses byte coordinates and skips one byte. Code 3 records the previous position, restarts
    * the animation and reads rotation as a short. Codes 8 and 9 attach and detach, and code 16
    * shows a signed number.
    */
   public final void modify(InputStream in) throws IOException {
      int code = DataIO.readUnsignedByte(in);
      System.out.println(new StringBuffer().append("Modification code ").append(this).append(" ").append(code).append(" ").append(this.typeId).append(" ").append(this.id).toString());
      if (code == 0) {
         this.moveTo(DataIO.readUnsignedByte(in), DataIO.readUnsignedByte(in), 0, -1);
         DataIO.readUnsignedByte(in);
         this.rotation = DataIO.readUnsignedByte(in);
      } else if (code == 1) {
         this.effectTimer = 0;
         this.effectIndex = DataIO.readUnsignedByte(in);
      } else if (code == 2) {
         int x = DataIO.readUnsignedShort(in);
         int y = DataIO.readUnsignedShort(in);
         this.moveTo(x, y, 0, -1);
         System.out.println(new StringBuffer().append("Move to ").append(x).append(" ").append(y).toString());
      } else if (code == 3) {
         this.prevX = this.posX;
         this.prevY = this.posY;
         this.animTime = 0;
         int x = DataIO.readUnsignedShort(in);
         int y = DataIO.readUnsignedShort(in);
         this.moveTo(x, y, 0, -1);
         System.out.println(new StringBuffer().append("Move ").append(this.prevX).append(" ").append(this.prevY).append(" -> ").append(x).append(" ").append(y).toString());
         this.rotation = DataIO.readUnsignedShort(in);
      } else if (code == 4) {
         this.moveTo(DataIO.readUnsignedShort(in), DataIO.readUnsignedShort(in), 0, -1);
         this.rotation = DataIO.readUnsignedByte(in);
         if (this.typeId == 128) {
            this.pose = DataIO.readUnsignedByte(in);
         }
      } else if (code == 5) {
         // The old sprite is released before auxValue changes, so the release matches what was
         // requested. The reload uses load's category.
         this.unload();
         this.auxValue = DataIO.readUnsignedShort(in);
         this.load();
      } else if (code == 6) {
         this.moveTo(DataIO.readUnsignedShort(in), DataIO.readUnsignedShort(in), 0, -1);
         this.rotation = DataIO.readUnsignedByte(in);
      } else if (code == 7) {
         this.moveTo(DataIO.readUnsignedShort(in), DataIO.readUnsignedShort(in), 0, -1);
      } else if (code == 8) {
         this.link(DataIO.readInt(in));
      } else if (code == 9) {
         this.link(-1);
      } else if (code == 16) {
         this.damage = DataIO.readSignedByte(in);
         this.textTimer = 0;
      }

   }

   // Attaches this object to the one with the given id, or detaches it from its parent when the id is -1
   private void link(int targetId) {
      System.out.println(new StringBuffer().append("Link ").append(this.id).append(" ").append(this.parent).append(" with ").append(targetId).toString());
      WorldObject target;
      if (targetId == -1) {
         // Detaching is the inverse of attaching. The local position is turned by the parent's
         // rotation, then the parent position and footprint offset are added and the directions
         // combined, and the object goes back to the map. With parent rotation 1, local (a,b)
         // becomes (-b,a).
         int newX = this.posX * dirDx[this.parent.rotation] - this.posY * dirDy[this.parent.rotation];
         int newY = this.posX * dirDy[this.parent.rotation] + this.posY * dirDx[this.parent.rotation];
         this.posX = newX;
         this.posY = newY;
         this.posX += this.parent.posX;
         this.posY += this.parent.posY;
         if (this.parent.rotation == 1 || this.parent.rotation == 2) {
            this.posX += this.parent.primaryFrame - 1 << 5;
         }

         if (this.parent.rotation == 2 || this.parent.rotation == 3) {
            this.posY += this.parent.secondaryFrame - 1 << 5;
         }

         this.rotation = (this.rotation + this.parent.rotation) % 4;
         ((Creature)this.parent).children.removeElement(this);
         this.parent = null;
         Game.mapCanvas.addCell(this);
      } else if ((target = Game.mapCanvas.findCellById(targetId)) == null || !(target instanceof Creature)) {
         ServerConnection.log(new StringBuffer().append("Cannot join ").append(target).toString());
      } else {
         ((Creature)target).children.addElement(this);
         this.parent = target;
         // The stored direction becomes relative to the new parent, so 1 against a parent at 3
         // gives -2, wrapped to 2.
         this.rotation -= target.rotation;
         if (this.rotation < 0) {
            this.rotation += 4;
         }

         this.posX -= target.posX;
         this.posY -= target.posY;
         System.out.println(new StringBuffer().append("Was ").append(this.posX).append(" ").append(this.posY).toString());
         if (this.parent.rotation == 1 || this.parent.rotation == 2) {
            this.posX -= this.parent.primaryFrame - 1 << 5;
         }

         if (this.parent.rotation == 2 || this.parent.rotation == 3) {
            this.posY -= this.parent.secondaryFrame - 1 << 5;
         }

         System.out.println(new StringBuffer().append("Now2 ").append(this.posX).append(" ").append(this.posY).toString());
         // The transposed rotation undoes the turn applied on detach. With target rotation 1,
         // (x,y) becomes (y,-x), which detaching maps back to (x,y).
         int localX = this.posX * dirDx[target.rotation] + this.posY * dirDy[target.rotation];
         int localY = -this.posX * dirDy[target.rotation] + this.posY * dirDx[target.rotation];
         this.posX = localX;
         this.posY = localY;
         System.out.println(new StringBuffer().append("Now ").append(this.posX).append(" ").append(this.posY).toString());
         Game.mapCanvas.removeCell(this.id, false);
      }
   }

   /**
    * Linear search among direct children only, returning null for non-containers or when the id is
    * absent.
    */
   public final WorldObject findChild(int id) {
      if (this.children == null) {
         return null;
      } else {
         Enumeration childEnum = this.children.elements();

         WorldObject child;
         do {
            if (!childEnum.hasMoreElements()) {
               return null;
            }
         } while((child = (WorldObject)childEnum.nextElement()).id != id);

         return child;
      }
   }

   public final void onLoad(int type, int id, Object image) {
      // Only the first arrival of a sheet marks the object unsettled and asks the map to re-sort,
      // because unload never clears typeInfo.
      if (this.typeInfo == null) {
         this.settled = false;
         MapCanvas.needsSort = true;
      }

      this.typeInfo = (SpriteSheet)image;
   }
}
