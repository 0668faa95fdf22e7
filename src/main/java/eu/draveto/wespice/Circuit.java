/*
 * Holds one schematic as a list of items (instances, wires, shapes, text, parameter blocks, pins,
 * or a single netlist item), loads it from the project's JSON files, draws it, and turns it into
 * SPICE netlist lines. Loading goes through load, loadItems and the JSON constructor of SCI, then
 * loadSubcircuit, cleanup and, when no WIP snapshot is current, connectNets. Edits work on the
 * selected flags of items and are recorded by pushHistory, which keeps up to five snapshots for
 * undo and redo and can be written to a WIP file by save. The canvas and scale fields are set by
 * draw and are then read by every SCI drawing method and by the text hit test. Netlist output
 * reads net names from instance pin shapes, so connectNets has to run before toNetlistLine is used
 * for subcircuit instances.
 */
package eu.draveto.wespice;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;


/**
 * Item coordinates are schematic units; drawing multiplies them by scale. Text is 56 units high
 * per textSize step, with a 64-unit line pitch.
 */
class Circuit {


    /**
     * The declaration order is the sort order used by compareTo and pushHistory. NETLIST sorting
     * before every drawable type is what keeps a netlist item at index 0, which isNetlistOnly
     * checks.
     */
    enum ItemType {NONE, NETLIST, INST, WIRE, RECT, CIRC, TEXT, PARAM, PIN}
    String name;
    /**
     * When true, connectNets returns at once. relink loads subcircuits this way, so their nets are
     * not computed.
     */
    boolean noConnect = false;
    ArrayList<SCI> items;
    ArrayList<Net> nets;
    /**
     * Reset at the start of toNetlist and set by that method's reporter whenever any check fails.
     */
    boolean netlistFailed = false;
    /**
     * Set on every draw call and read by the SCI draw methods. distanceTo also uses scale for TEXT
     * and PARAM items, so scale is 0 until the first draw.
     */
    Canvas canvas;
    float scale;
    /**
     * Junction candidates filled by computeDots, with room for 4000 points. pointCount is the
     * number of slots in use, and draw shows a dot only where pointCounts is at least 3.
     */
    int[] pointCounts = new int[4000];
    float[] pointX = new float[4000], pointY = new float[4000];
    int pointCount = 0;
    /**
     * Index in wipHistory of the current state. -1 means the current state is the saved file and
     * has no snapshot.
     */
    int wipIndex = -1;
    /**
     * pushHistory trims this list back to five snapshots once a sixth is added, so the capacity of
     * 6 covers that moment.
     */
    ArrayList<JSONObject> wipHistory = new ArrayList<>(6);
    /**
     * Set once the oldest snapshot has been dropped. After that, the saved file no longer sits
     * just before snapshot 0, so canUndo stops at index 0.
     */
    boolean longWip;
    /**
     * The rubber-band rectangle from the previous selectInRect call. draw outlines it while it is
     * not empty.
     */
    RectF dragRect = new RectF();
    /**
     * When true, drawText marks each text anchor with a small cross and circles the anchor of
     * selected text.
     */
    boolean showMarkers = false;

    /**
     * With useWip, a WIP file present in the project replaces the saved schematic with its current
     * snapshot. See load.
     */
    Circuit(String name, boolean useWip, boolean noConnect) {
        this.noConnect = noConnect;
        load(name, useWip);
    }


    /**
     * One schematic item. Equal types compare as equal, so the stable Collections.sort in
     * pushHistory keeps the relative order of items of the same type.
     */
    class SCI implements Cloneable, Comparable<SCI> {
        ItemType type;
        /**
         * (x, y) is the centre; rx and ry are half extents, kept non-negative by both
         * constructors. A wire runs from (x-rx, y-ry) to (x+rx, y+ry), and a circle uses rx as its
         * radius.
         */
        float x, y, rx, ry;
        /**
         * Each item gets its own copies of the preference paints, because the WIRE branch of draw
         * sets their colour on every frame.
         */
        Paint paint = new Paint(Prefs.schWirePaint);
        Paint textPaint = new Paint(Prefs.schWireTextPaint);
        /**
         * color -1 means the default wire colour; other values index Prefs.colorPalette.
         * copyParams treats a source colour of -2 as "leave the colour unchanged". rotation is 0
         * or 1 for wires and text and is passed to SymbolDrawing for instances.
         */
        int rotation, color = -1;
        int textSize = 1;
        Paint.Align align = Paint.Align.LEFT;
        /**
         * connectedLeft and connectedRight are set by markWireJoins and read by stretchSelected.
         * joinWires skips visited items. nameConflict is set by connectNets and switches wires and
         * pins to the highlight paints.
         */
        boolean connectedLeft, connectedRight, selected, visited, nameConflict;
        String label;
        /**
         * setText keeps these two in step: textLines is text split at newlines, or null when text
         * is null.
         */
        private String text, textLines[];
        /**
         * For INST, cir is the referenced circuit path. For NETLIST, cir is the netlist file name
         * and instName holds the name of the .SUBCKT found by setNetlist.
         */
        String instName, cir, instModel, instAttr;
        DeviceDef model;
        SymbolDrawing symbol;
        /**
         * Body lines between .SUBCKT and .ENDS, as left by setNetlist. The list is empty when
         * either marker is missing.
         */
        ArrayList<String> netlistLines;
        /**
         * Assigned by connectNets to wires and schematic pins. Instance pins get their net on the
         * symbol's pin shapes instead.
         */
        Net net;

        /**
         * Negative extents are stored as positive ones with the same centre. For example, rx = -32
         * gives rx = 32, so the wire covers the same two endpoints.
         */
        SCI(ItemType type, float x, float y, float rx, float ry) {
            this.type = type;
            this.x = x;
            this.y = y;
            this.rx = Math.abs(rx);
            this.ry = Math.abs(ry);
        }

        /**
         * A missing "type" key defaults to INST, and Enum.valueOf throws IllegalArgumentException
         * for an unknown name. For wires, the stored rotation is ignored: ry of 0 gives 0
         * (horizontal), anything else gives 1.
         */
        SCI(JSONObject inst) {
            this.type = ItemType.valueOf(inst.optString("type", "INST"));
            this.x = (float) inst.optDouble("cx", 0);
            this.y = (float) inst.optDouble("cy", 0);
            this.rx = Math.abs((float) inst.optDouble("rx", 0));
            this.ry = Math.abs((float) inst.optDouble("ry", 0));
            setText(inst.optString("text", null));
            this.align = Paint.Align.valueOf(inst.optString("align", Paint.Align.LEFT.name()));
            this.textSize = inst.optInt("textSize", 1);
            this.color = inst.optInt("color", -1);
            this.rotation = (type == ItemType.WIRE) ? (ry == 0 ? 0 : 1) : inst.optInt("rotation", 0);
            if (this.type == ItemType.INST) {
                this.cir = inst.optString("relCir");
                this.instName = inst.optString("instName");
                this.instModel = inst.optString("instMdl");
                this.instAttr = inst.optString("instAttr");
                // The model must be set before the symbol, because buildParams reads model.corner
                // and instAttr.
                this.model = new DeviceDef(this.cir, this.instModel, DeviceDef.defaultCorners);
                this.symbol = new SymbolDrawing(this.cir, rotation, color, instName, buildParams());
            }
            if (this.type == ItemType.NETLIST) {
                this.cir = inst.optString("netlistCir");
            }
        }

        /**
         * Object.clone makes a shallow copy, so the paints, label, symbol and netlistLines are
         * shared with the original until replaced. Only TEXT and PARAM copies keep their text;
         * wire and pin copies lose their net name.
         */
        @Override
        public SCI clone() {
            SCI copy;
            try {
                copy = (SCI) super.clone();
            } catch (CloneNotSupportedException e) {
                throw new AssertionError(e);
            }
            copy.setText(this.type == ItemType.TEXT || this.type == ItemType.PARAM ? this.text : null);
            if (this.type == ItemType.INST) {
                copy.model = new DeviceDef(this.cir, this.instModel, DeviceDef.defaultCorners);
                // nextInstanceName scans this circuit's items, and the copy is not yet among them,
                // so it gets the highest matching number plus one. setInstName also rebuilds the
                // copy's symbol.
                copy.setInstName(nextInstanceName(copy));
            }
            return copy;
        }

        @Override
        public int compareTo(SCI o) {
            return this.type.compareTo(o.type);
        }

        /**
         * align and textSize are written only for text-bearing types. textSize is written only
         * above its default of 1, and color only when it is not negative, so the JSON
         * constructor's defaults restore omitted values.
         */
        JSONObject toJson() {
            JSONObject object = new JSONObject();
            LibraryFiles.putString(object, "type", this.type.name());
            LibraryFiles.putDouble(object,"cx", x);
            LibraryFiles.putDouble(object,"cy", y);
            LibraryFiles.putDouble(object,"rx", rx);
            LibraryFiles.putDouble(object,"ry", ry);
            LibraryFiles.putString(object,"text", text);
            if (this.type == ItemType.WIRE || this.type == ItemType.TEXT || this.type == ItemType.PARAM || this.type == ItemType.PIN) {
                LibraryFiles.putString(object,"align", this.align.name());
                if (this.textSize > 1) LibraryFiles.putInt(object,"textSize", this.textSize);
            }
            LibraryFiles.putInt(object,"rotation", rotation);
            if (this.color >= 0) LibraryFiles.putInt(object,"color", color);
            if (this.type == ItemType.INST) {
                LibraryFiles.putString(object,"relCir", this.cir);
                LibraryFiles.putString(object,"instName", this.instName);
                LibraryFiles.putString(object,"instMdl", this.instModel);
                LibraryFiles.putString(object,"instAttr", this.instAttr);
            }
            if (this.type == ItemType.NETLIST) {
                LibraryFiles.putString(object,"netlistCir", this.cir);
            }
            return object;
        }



        /**
         * Returns a squared distance in schematic units, where 1e12 means "not pickable". toggleAt
         * takes the square root and scales it to compare against the pick distance.
         */
        float distanceTo(float tx, float ty) {
            if (isNetlistOnly()) {
                return 1e12f;
            }
            switch (type) {
                case WIRE:
                    // When the point is within one half-length of the centre, the result is the
                    // squared perpendicular distance from the point to the wire's line. For
                    // example, rx=64, ry=0 and a point 10 along and 5 across give delta=4096 and a
                    // cross product of -320, so 102400/4096 = 25 = 5². Otherwise the squared
                    // distance to the nearer endpoint is used.
                    float delta = squaredDistance(rx, ry);
                    if (squaredDistance(tx - x, ty - y) < delta) {
                        return square((tx - x) * ry - (ty - y) * rx) / delta;
                    } else {
                        return Math.min(squaredDistance(tx - x - rx, ty - y - ry), squaredDistance(tx - x + rx, ty - y + ry));
                    }
                // Squared distance to the centre of the symbol bounds, divided by 64 inside the
                // bounds. Inside, a real distance of 16 therefore counts as 2, so a click within
                // an instance favours it over nearby items.
                case INST:
                    RectF inRect = bounds();
                    float midDist = squaredDistance(tx - inRect.centerX(), ty - inRect.centerY());
                    if (inRect.contains(tx, ty)) {
                        return midDist / 64f;
                    } else {
                        return midDist;
                    }
                // Pins get 1 taken off distances of at least 1, so a pin wins a tie against
                // another item. For example, a squared distance of 4 becomes 3.
                case PIN:
                    float pinDist = squaredDistance(tx - x, ty - y);
                    if (pinDist >= 1f) {
                        pinDist -= 1f;
                    }
                    return pinDist;
                // Text that drawText would skip at the current scale cannot be picked either.
                // Widths are measured with the paint at the unscaled height of 56 × textSize, so
                // they are in schematic units.
                case TEXT:
                case PARAM:
                    if (text == null || textSize * 56f * scale < Prefs.minTextSize) {
                        return 1e12f;
                    }
                    Paint paint = Prefs.symTextPaint;
                    paint.setTextSize(textSize * 56f);
                    float toX = x, toY = y;
                    float dist = 1e12f, lineOffset;
                    for (String line : textLines) {
                        float textWidth = paint.measureText(line);
                        // These offsets mirror the bx margins in drawText: left-aligned lines
                        // start 8 × textSize after the anchor, centred lines start half their
                        // width before it, and right-aligned lines start their width plus the
                        // margin before it.
                        if (align == Paint.Align.LEFT) {
                            lineOffset = textSize * 8f;
                        } else {
                            if (align == Paint.Align.CENTER) {
                                lineOffset = -textWidth / 2f;
                            } else {
                                lineOffset = -textWidth - textSize * 8f;
                            }
                        }
                        float lineDist;
                        // Rotated text runs upward, so the band test is along y and the distance
                        // is along x. Each further line moves 64 × textSize to the right. In both
                        // branches, the distance is zero at 32 × textSize before the line's
                        // reference position.
                        if (rotation != 0) {
                            if ((ty < toY - lineOffset && ty > toY - lineOffset - textWidth)) {
                                lineDist = square(tx - toX + textSize * 32f);
                            } else {
                                lineDist = 1e12f;
                            }
                            toX += textSize * 64f;
                        } else {
                            if (tx > toX + lineOffset && tx < toX + lineOffset + textWidth) {
                                lineDist = square(ty - toY + textSize * 32f);
                            } else {
                                lineDist = 1e12f;
                            }
                            toY += textSize * 64f;
                        }
                        if (lineDist < dist) {
                            dist = lineDist;
                        }
                    }
                    // The anchor point itself also counts, so text stays pickable at its anchor
                    // even outside every line's band.
                    dist = Math.min(squaredDistance(tx - x, ty - y), dist);
                    return dist;
                // Squared distance to the circumference. For example, radius 100 and a point 130
                // from the centre give 900.
                case CIRC:
                    return square((float) (Math.sqrt(squaredDistance(tx - x, ty - y)) - rx));
                // When the point lies within the span of an edge, the result is the squared
                // distance to the nearest such edge. Otherwise it is the squared distance to the
                // nearest of the four corners.
                case RECT:
                    float xLineDist;
                    if (tx > x - rx && tx < x + rx) {
                        xLineDist = Math.min(square(ty - y - ry), square(ty - y + ry));
                    } else {
                        xLineDist = 1e12f;
                    }
                    float yLineDist;
                    if (ty > y - ry && ty < y + ry) {
                        yLineDist = Math.min(square(tx - x - rx), square(tx - x + rx));
                    } else {
                        yLineDist = 1e12f;
                    }
                    float lineDist = Math.min(xLineDist, yLineDist);
                    if (lineDist < 1e12f) {
                        return lineDist;
                    }
                    return Math.min(Math.min(Math.min(squaredDistance(tx - x - rx, ty - y - ry),
                            squaredDistance(tx - x + rx, ty - y - ry)),
                            squaredDistance(tx - x - rx, ty - y + ry)),
                            squaredDistance(tx - x + rx, ty - y + ry));
            }
            // NETLIST and NONE items fall through to here and cannot be picked.
            return 1e12f;
        }

        /**
         * The selection highlight is drawn before the item itself, so the item is painted over it.
         * Instances are translated to their centre so the symbol draws in its own coordinates.
         */
        void draw() {
            switch (type) {
                case INST:
                    canvas.save();
                    canvas.translate(x * scale, y * scale);
                    if (selected) canvas.drawRect(symbol.shapeBounds.left * scale, symbol.shapeBounds.top * scale, symbol.shapeBounds.right * scale, symbol.shapeBounds.bottom * scale, Prefs.selectPaint);
                    symbol.draw(canvas, scale);
                    canvas.restore();
                    drawLabel();
                    break;
                case WIRE:
                    if (selected)
                        canvas.drawLine((x - rx) * scale, (y - ry) * scale, (x + rx) * scale, (y + ry) * scale, Prefs.selectPaint);
                    // The colour is set again on each frame from the palette index or the default
                    // wire colour, so a setColor change shows on the next draw.
                    paint.setColor(color >= 0 ? Prefs.colorPalette[color] : Prefs.schWireColor);
                    canvas.drawLine((x - rx) * scale, (y - ry) * scale, (x + rx) * scale, (y + ry) * scale, nameConflict ? Prefs.schHighPaint : paint);
                    textPaint.setColor(color >= 0 ? Prefs.colorPalette[color] : Prefs.schWireColor);
                    drawText(x, y, nameConflict ? Prefs.schHighTextPaint : textPaint);
                    drawLabel();
                    break;
                case PARAM:
                    drawText(x, y, Prefs.symAttrPaint);
                    break;
                case TEXT:
                    drawText(x, y, Prefs.schTextPaint);
                    break;
                // A NETLIST item shows the "Netlist: …" and "Subcircuit: …" text set by
                // setNetlist.
                case NETLIST:
                    drawText(x, y, Prefs.schTextPaint);
                    break;
                case PIN:
                    drawPin();
                    drawLabel();
                    break;
                case CIRC:
                    if (selected) {
                        canvas.drawCircle(x * scale, y * scale, rx * scale, Prefs.selectPaint);
                    }
                    canvas.drawCircle(x * scale, y * scale, rx * scale, Prefs.schTextLinePaint);
                    break;
                case RECT:
                    if (selected) {
                        canvas.drawRect((x - rx) * scale, (y - ry) * scale, (x + rx) * scale, (y + ry) * scale, Prefs.selectPaint);
                    }
                    canvas.drawRect((x - rx) * scale, (y - ry) * scale, (x + rx) * scale, (y + ry) * scale, Prefs.schTextLinePaint);
                    break;
            }
        }

        /**
         * The pin dot's stroke never drops below Prefs.lineWidth, so it stays visible when zoomed
         * out. The label goes on the side given by align, and CENTER draws no label.
         */
        void drawPin() {
            float pinRadius = 24f * scale;
            if (selected) canvas.drawCircle(x * scale, y * scale, pinRadius * 2f, Prefs.selectPaint);
            Prefs.symPinPaint.setStrokeWidth(pinRadius < Prefs.lineWidth ? Prefs.lineWidth : pinRadius);
            canvas.drawPoint(x * scale, y * scale, Prefs.symPinPaint);
            if (align == Paint.Align.LEFT) {
                drawText(x + pinRadius, y + textSize * 24f, nameConflict ? Prefs.schHighTextPaint : Prefs.symPinTextPaint);
            } else if (align == Paint.Align.RIGHT) {
                drawText(x - pinRadius, y + textSize * 24f, nameConflict ? Prefs.schHighTextPaint : Prefs.symPinTextPaint);
            }
        }

        /**
         * The x and y parameters hide the fields. This sets the size and alignment on the paint it
         * is given, which is often a shared Prefs paint, so every caller's paint is overwritten on
         * each call.
         */
        void drawText(float x, float y, Paint paint) {
            if (this.text == null) {
                return;
            }
            float margin = textSize * 8f;
            if (textSize * 56f * scale < Prefs.minTextSize) {
                return;
            }
            // The scaled height makes the text zoom with the schematic. Below Prefs.minTextSize,
            // nothing is drawn at all (checked just above).
            paint.setTextSize(textSize * 56f * scale);
            paint.setTextAlign(align);
            float bx;
            if (align == Paint.Align.LEFT) {
                bx = margin * scale;
            } else {
                if (align == Paint.Align.CENTER) {
                    bx = 0;
                } else {
                    bx = -margin * scale;
                }
            }
            canvas.save();
            canvas.translate(x * scale, y * scale);
            // Rotating by -90 about the translated anchor makes text run bottom to top. Each
            // following line then steps to the right.
            if (rotation != 0) canvas.rotate(-90, 0, 0);
            if (showMarkers && this.type != ItemType.PIN && this.selected) {
                canvas.drawCircle(0, 0, Circuit.this.scale * 24f, Prefs.selectPaint);
            }
            float ly = 0;
            // Selected lines are underlined at their reference y. The glyph baseline is raised by
            // the margin, and each further line moves down 64 × textSize in local coordinates.
            for (String line : textLines) {
                if (selected) {
                    float lx = paint.measureText(line);
                    float bi;
                    if (align == Paint.Align.LEFT) {
                        bi = 0;
                    } else {
                        if (align == Paint.Align.CENTER) {
                            bi = -lx / 2;
                        } else {
                            bi = -lx;
                        }
                    }
                    canvas.drawLine(bx + bi, ly, bx + bi + lx, ly, Prefs.selectPaint);
                }
                canvas.drawText(line, bx, ly - margin * scale, paint);
                ly += textSize * 64f * scale;
            }
            if (showMarkers && this.type != ItemType.PIN) {
                canvas.drawLine(-8f * scale, 0, 8f * scale, 0, paint);
                canvas.drawLine(0, -8f * scale, 0, 8f * scale, paint);
            }
            canvas.restore();
        }

        /**
         * Labels use a fixed size of 39.2 × scale, independent of textSize, and are placed one
         * label height (plus a margin) below the anchor.
         */
        void drawLabel() {
            if (this.label == null) return;
            float labelTextSize = scale * 39.2f;
            if (labelTextSize < Prefs.minTextSize) return;
            Prefs.titleTextPaint.setTextSize(labelTextSize);
            canvas.save();
            canvas.translate(x * scale, y * scale);
            if (rotation != 0) canvas.rotate(-90, 0, 0);
            canvas.drawText(this.label, 0, labelTextSize + textSize * 8f * scale, Prefs.titleTextPaint);
            canvas.restore();
        }

        /**
         * Returns bounds in schematic units. Instances offset the symbol's local shapeBounds by
         * their centre. Other types without their own case use a box built from their half
         * extents.
         */
        RectF bounds() {
            switch (type) {
                case INST:
                    RectF result = new RectF(symbol.shapeBounds);
                    result.offset(x, y);
                    return result;
                case TEXT:
                case PARAM:
                case NETLIST:
                    // The width is the longest line plus one margin on each side. The height is
                    // one 64-unit line per text line, starting one line above the anchor. For
                    // example, textSize 1 with a single 100-unit left-aligned line gives (x, y-64,
                    // x+116, y).
                    float rxOffset = 0, ryOffset, maxWidth = 0;
                    Paint paint = Prefs.symTextPaint;
                    paint.setTextSize(textSize * 56f);
                    for (String line : textLines) {
                        float lx = paint.measureText(line) + textSize * 2 * 8f;
                        if (lx > maxWidth) {
                            maxWidth = lx;
                        }
                    }
                    if (align == Paint.Align.LEFT) {
                        rxOffset = 0;
                    } else {
                        if (align == Paint.Align.CENTER) {
                            rxOffset = -maxWidth / 2;
                        } else {
                            rxOffset = -maxWidth;
                        }
                    }
                    ryOffset = -textSize * 64f;
                    float ry = textSize * 64f * textLines.length;
                    if (rotation != 0) {
                        result = new RectF(x + ryOffset, y - rxOffset - maxWidth, x + ryOffset + ry, y - rxOffset);
                    } else {
                        result = new RectF(x + rxOffset, y + ryOffset, x + rxOffset + maxWidth, y + ryOffset + ry);
                    }
                    return result;
            }
            return new RectF(x - Math.abs(rx), y - Math.abs(ry), x + Math.abs(rx) + 1, y + Math.abs(ry) - 1);
        }

        /**
         * Both extreme corners must lie in the rectangle. For items with zero extents, that is
         * just the centre point. Nothing in a netlist-only circuit can be rubber-band selected.
         */
        boolean isInside(RectF limit) {
            if (isNetlistOnly()) {
                return false;
            }
            return limit.contains(x - rx, y - ry) && limit.contains(x + rx, y + ry);
        }

        /**
         * Rotates or mirrors about (cx, cy). LEFT maps the offset (dx, dy) to (dy, -dx), so an
         * item at (cx+64, cy) moves to (cx, cy-64). A quarter turn also swaps rx and ry, turning a
         * horizontal wire vertical.
         */
        void transform(float cx, float cy, SymbolDrawing.Transform transform) {
            float dx = x - cx;
            float dy = y - cy;
            switch (transform) {
                case LEFT:
                    x = cx + dy;
                    y = cy - dx;
                    float tmp = rx;
                    rx = ry;
                    ry = tmp;
                    break;
                case RIGHT:
                    x = cx - dy;
                    y = cy + dx;
                    tmp = rx;
                    rx = ry;
                    ry = tmp;
                    break;
                case MIRV:
                    x = cx - dx;
                    break;
                case MIRH:
                    y = cy - dy;
                    break;
            }
            // After the geometry changes, each type fixes its rotation. Wires recompute theirs
            // from ry. Instances combine the transform into their rotation and rebuild the symbol.
            // Text toggles between 0 and 1 on quarter turns only, so mirroring leaves its
            // direction alone.
            switch (type) {
                case WIRE:
                    rotation = ry == 0 ? 0 : 1;
                    break;
                case INST:
                    rotation = SymbolDrawing.applyTransform(rotation, transform);
                    symbol = new SymbolDrawing(cir, rotation, color, instName, buildParams());
                    break;
                case TEXT:
                case PARAM:
                    if (transform == SymbolDrawing.Transform.LEFT || transform == SymbolDrawing.Transform.RIGHT) {
                        rotation = 1 - rotation;
                    }
                    break;
            }
        }

        /**
         * Returns null for anything but an instance. A device whose corner is not X gets pins from
         * templates, named parameters and an optional function call. A subcircuit gets net names
         * from its symbol pins, its .SUBCKT name and its attributes.
         */
        String toNetlistLine(Reporter reporter) {
            if (this.type != ItemType.INST) {
                return null;
            }
            String line = this.instName;
            // Unsaved symbol edits count as a failure, but the line is still built.
            if (symbol.hasWipFile()) {
                LogPanel.warn("Instance", name + ":" + this.instName + ": Symbol edits not saved");
                reporter.onFailure();
            }
            if (this.model.corner != DeviceDef.Corner.X) {
                // Pins left unconnected in the template become "NULL" for code models and "0"
                // otherwise.
                String unconnected = this.model.corner.isCodeModel() ? "NULL" : "0";
                for (String pin : this.model.corner.pinTemplates) {
                    line += " " + symbol.expandTemplate(pin, unconnected);
                }
                // Attribute tokens are space separated. Named parameters are written as NAME=value
                // or NAME#value. The first paramCount slots of devParams hold named values by
                // index; the slots after them hold the function tokens.
                String[] attrTokens = this.instAttr.split(" +");
                String[] devParams = new String[150];
                for (int i = 0; i < this.model.corner.paramCount; i++) {
                    for (String token : attrTokens) {
                        // The greedy ".+[=#]" removes everything up to the last separator. For
                        // example, "W=2u" gives "2u", but "A=b=c" gives "c".
                        if (token.matches(this.model.corner.paramNames[i] + "[=#].+")) {
                            devParams[i] = token.replaceFirst(".+[=#]", "");
                            break;
                        }
                    }
                }
                // Every empty or unset slot becomes "?", so the charAt(0) checks below never meet
                // null or an empty string.
                for (int i = 0; i < 150; i++) {
                    if (devParams[i] == null || devParams[i].length() == 0) {
                        devParams[i] = "?";
                    }
                }
                // Rules in paramRules: '<' needs an earlier parameter set, and '?' conflicts with
                // a set '?' parameter directly before it. For unset parameters, '%' and '*' are
                // mandatory and are still written, as "?". Set parameters are written in the form
                // given by paramFormats: '=' gives name=value, '#' gives the value alone, and ':'
                // gives the name, a space and the value.
                for (int i = 0; i < this.model.corner.paramCount; i++) {
                    boolean detected = false;
                    if (devParams[i].charAt(0) != '?') {
                        switch (this.model.corner.paramRules[i]) {
                            case '<':
                                int arg = i - 1;
                                // Steps back over a run of '<' rules to the parameter they depend
                                // on. For example, with rules "x<<" and i=2, arg passes 1 and
                                // stops at 0.
                                while (this.model.corner.paramRules[arg] == '<') {
                                    --arg;
                                }
                                if (devParams[arg].charAt(0) == '?') {
                                    LogPanel.warn("Instance", name + ":" + this.instName + ": " + this.model.corner.paramLabels[i] + " needs " + this.model.corner.paramLabels[arg] + " defined");
                                    reporter.onFailure();
                                }
                                break;
                            case '?':
                                if (i > 0 && this.model.corner.paramRules[i - 1] == '?' && devParams[i - 1].charAt(0) != '?') {
                                    LogPanel.warn("Instance", name + ":" + this.instName + ": " + this.model.corner.paramLabels[i] + " cannot be used with " + this.model.corner.paramLabels[i - 1]);
                                    reporter.onFailure();
                                }
                                break;
                        }
                        detected = true;
                    } else {
                        switch (this.model.corner.paramRules[i]) {
                            case '%':
                            case '*':
                                LogPanel.warn("Instance", name + ":" + this.instName + ": " + this.model.corner.paramLabels[i] + " is mandatory");
                                reporter.onFailure();
                                detected = true;
                                break;
                        }
                    }
                    if (detected) {
                        switch (this.model.corner.paramFormats[i]) {
                            case '=':
                                line += " " + this.model.corner.paramNames[i] + "=" + devParams[i];
                                break;
                            case '#':
                                line += " " + devParams[i];
                                break;
                            case ':':
                                line += " " + this.model.corner.paramNames[i] + " " + devParams[i];
                                break;
                        }
                    }
                }
                // The first function name, in functionNames order, that equals some token minus
                // its first character starts the function. From there, each token of at least 2
                // characters is copied without its first character. So slot paramCount holds the
                // name and the arguments begin at paramCount+1.
                boolean devParamsMissing = false;
                int fi = 0;
                for (String funcName : this.model.corner.functionNames()) {
                    int fStart = -1;
                    for (int i = 0; i < attrTokens.length; i++) {
                        if (attrTokens[i].length() >= 2) {
                            if (fStart < 0 && attrTokens[i].substring(1).equals(funcName)) {
                                fStart = i;
                            }
                            if (fStart >= 0) {
                                devParams[this.model.corner.paramCount + i - fStart] = attrTokens[i].substring(1);
                            }
                        }
                    }
                    if (fStart >= 0) {
                        fi = this.model.corner.functionIndex(funcName);
                        break;
                    }
                }
                // Only an index above 0 is written. For non-PWL functions, exactly
                // functionParams(fi).length arguments are written, and any "?" among them is an
                // error. For example, three SIN arguments give " SIN(0 1 1k)".
                if (fi > 0) {
                    line += " " + this.model.corner.functionName(fi) + "(";
                    if (!this.model.corner.functionName(fi).equals("PWL")) {
                        String[] opts = this.model.corner.functionParams(fi);
                        for (int j = 0; j < opts.length; j++) {
                            line += devParams[this.model.corner.paramCount + j + 1] + (j == opts.length - 1 ? ")" : " ");
                            if (devParams[this.model.corner.paramCount + j + 1].charAt(0) == '?') {
                                devParamsMissing = true;
                            }
                        }
                    } else {
                        // PWL takes every copied argument up to the first "?" slot, so it accepts
                        // any number of points.
                        for (int i = this.model.corner.paramCount + 1; devParams[i].charAt(0) != '?'; i++) {
                            line += devParams[i] + " ";
                        }
                        line += ")";
                    }
                }
                if (devParamsMissing) {
                    LogPanel.warn("Instance", name + ":" + this.instName + ": All " + this.model.corner.functionName(fi) + " parameters are mandatory");
                    reporter.onFailure();
                }
                // Models are reported only for device kinds that use one, and only when a model
                // name is set. toNetlist's reporter collects them for the .MODEL lines.
                if (this.model.corner.kind != DeviceDef.CornerKind.NONE && this.model.modelName != null && this.model.modelName.length() > 0) {
                    reporter.onEntry(cir, model.modelName);
                }
            } else {
                // Node names come from the symbol's pin shapes, in shape order. These are the nets
                // connectNets stored on the shapes, and toSubcktNetlist writes the .SUBCKT header
                // pins in the same shape order. In the attributes, '#' separators become '='.
                for (SymbolDrawing.Shape shape : this.symbol.shapes) {
                    if (shape.type != SymbolDrawing.ShapeType.PIN) continue;
                    line += " " + shape.net.netName;
                }
                line += " " + subcktName(this.cir);
                if (this.instAttr.length() > 0) {
                    line += " " + instAttr.replaceAll("#", "=");
                }
                // Loads the referenced circuit's saved schematic on every call, then compares
                // parameter names by position against its PARAM text. "R=1k C#2n" matches ".PARAM
                // R=10 C=1n". Two empty strings each split to [""], so no parameters on either
                // side also match.
                String[] subcktParams = new Circuit(this.cir, false, false).paramString().split(" +");
                String[] instParams = instAttr.trim().split(" +");
                boolean matches = false;
                if (subcktParams.length == instParams.length) {
                    matches = true;
                    for (int ii = 0; ii < subcktParams.length; ii++) {
                        if (!(subcktParams[ii].replaceFirst("=.+", "").equals(instParams[ii].replaceFirst("[=#].+", "")))) {
                            matches = false;
                        }
                    }
                }
                if (!matches) {
                    LogPanel.warn("Instance", name + ":" + this.instName + ": Parameters mismatch");
                    reporter.onFailure();
                }
                // A null model tells the reporter this is a subcircuit to emit once.
                reporter.onEntry(this.cir, null);
            }
            return line;
        }


        /**
         * A null attribute string is stored as "", because buildParams and toNetlistLine split it.
         * The model is created before the symbol, which reads it through buildParams.
         */
        void setInstance(String cir, int rotation, String instName, String instModel, String instAttr) {
            this.cir = cir;
            this.instName = instName;
            this.instModel = instModel;
            this.instAttr = instAttr;
            if (instAttr == null) {
                this.instAttr = "";
            }
            this.rotation = rotation;
            this.model = new DeviceDef(this.cir, this.instModel, DeviceDef.defaultCorners);
            this.symbol = new SymbolDrawing(this.cir, this.rotation, this.color, this.instName, buildParams());
        }

        /**
         * The symbol is rebuilt because the instance name is passed into SymbolDrawing.
         */
        void setInstName(String instName) {
            this.instName = instName;
            this.symbol = new SymbolDrawing(cir, this.rotation, this.color, this.instName, buildParams());
        }

        /**
         * String.split drops trailing empty strings, so "a\nb\n" gives two lines.
         */
        void setText(String text) {
            if (text == null) {
                this.text = null;
                textLines = null;
                return;
            }
            this.text = text;
            this.textLines = text.split("\n");
        }

        String getText() {
            return text;
        }

        /**
         * Builds the text shown beside the symbol, one entry per line. Subcircuits show every
         * token containing '='. Devices show each named parameter in its paramFormats form, and a
         * token starting with '=' ends the scan and adds its remainder.
         */
        String buildParams() {
            String[] toks = instAttr.split(" +");
            if (model.corner == DeviceDef.Corner.X) {
                String buffer = "";
                for (String tok : toks)
                    if (tok.contains("="))
                        buffer += tok + "\n";
                return buffer;
            } else {
                String buffer = "";
                String w = "", l = "";
                boolean hasW = false, hasL = false;
                for (String tok : toks) {
                    if (tok.length() < 2) continue;
                    if (tok.charAt(0) == '=') {
                        return buffer + tok.substring(1) + "\n";
                    }
                    // In the device branch, only tokens containing '=' are looked at, so
                    // parameters written with '#' are not displayed.
                    if (tok.contains("=")) for (int i = 0; i < model.corner.paramCount; i++) {
                        if (tok.matches(model.corner.paramNames[i] + "=.+")) {
                            // W and L are shown together as "W/L"
                            if (model.corner.paramNames[i].equals("W")) {
                                // Whichever of W and L arrives first is held until the other one
                                // comes. Any other parameter, or the end of the tokens, flushes a
                                // lone held value in its full NAME=value form. For example, "W=2u
                                // L=180n" gives "2u/180n\n".
                                if (!hasL) {
                                    hasW = true;
                                    w = tok;
                                } else {
                                    hasL = false;
                                    buffer += tok.replaceFirst(".+=", "") + "/" + l.replaceFirst(".+=", "") + "\n";
                                }
                                break;
                            } else if (model.corner.paramNames[i].equals("L")) {
                                if (!hasW) {
                                    hasL = true;
                                    l = tok;
                                } else {
                                    hasW = false;
                                    buffer += w.replaceFirst(".+=", "") + "/" + tok.replaceFirst(".+=", "") + "\n";
                                }
                                break;
                            } else {
                                if (hasW || hasL) {
                                    buffer += (hasW ? w : l) + "\n";
                                    hasW = false;
                                    hasL = false;
                                }
                                switch (model.corner.paramFormats[i]) {
                                    case '=':
                                        buffer += tok + "\n";
                                        break;
                                    case '#':
                                        buffer += tok.replaceFirst(".+=", "") + "\n";
                                        break;
                                    case ':':
                                        buffer += tok.replace('=', ' ') + "\n";
                                        break;
                                }
                                break;
                            }
                        }
                    }
                }
                if (hasW || hasL) {
                    buffer += (hasW ? w : l) + "\n";
                }
                return buffer;
            }
        }

        /**
         * Reads the netlist file in this circuit's folder. The first .SUBCKT line supplies the
         * subcircuit name, one PIN item per node token, and one PARAM item for the tokens from the
         * first '=' on. The first matching .ENDS closes the block, and netlistLines is cut to the
         * body between them.
         */
        void setNetlist(String file) {
            this.cir = file;
            this.netlistLines = LibraryFiles.readNetlist(name + "/" + this.cir, false);
            this.setText("Netlist: " + this.cir + "\nSubcircuit: invalid");
            int subcktIndex = -1, endsIndex = -1;
            for (int i = 0; i < this.netlistLines.size(); i++) {
                String line = this.netlistLines.get(i);
                if (subcktIndex < 0 && line.startsWith(".SUBCKT")) {
                    // Tokens are split on spaces, tabs and commas. Scanning stops at a "//" or "$"
                    // comment token.
                    String[] tokens = line.split("[ \t,]+");
                    if (tokens.length > 1) {
                        this.instName = tokens[1];
                        for (int j = 2; j < tokens.length; j++) {
                            if (tokens[j].startsWith("//")) break;
                            if (tokens[j].startsWith("$")) break;
                            if (tokens[j].contains("=")) {
                                String params = "";
                                while (j < tokens.length && !tokens[j].startsWith("//") && !tokens[j].startsWith("$")) {
                                    params += tokens[j] + "\n";
                                    j++;
                                }
                                // The parameter item goes at a fixed position to the right of the
                                // pins, with all parameter tokens joined by newlines.
                                SCI sci = new SCI(ItemType.PARAM, 768f, 192f, 0, 0);
                                sci.setText(params);
                                items.add(sci);
                                break;
                            } else {
                                // Pins stack down the left edge, 64 units apart. The first node
                                // token, j=2, lands at y=128.
                                SCI sci = new SCI(ItemType.PIN, 0, j * 64f, 0, 0);
                                sci.setText(tokens[j]);
                                items.add(sci);
                            }
                        }
                    } else {
                        this.instName = "< empty >";
                    }
                    this.setText("Netlist: " + this.cir + "\nSubcircuit: " + this.instName);
                    subcktIndex = i;
                }
                if (endsIndex < 0 && subcktIndex >= 0 && line.startsWith(".ENDS")) {
                    String[] endTokens = line.split("[ \t,=()]+");
                    // .ENDS matches when it carries no name, or when its name equals the .SUBCKT
                    // name.
                    if (endTokens.length < 2 || endTokens[1].equals(this.instName)) {
                        endsIndex = i;
                    }
                }
            }
            if (subcktIndex < 0 || endsIndex < 0) {
                LogPanel.warn("Netlist", name + "/" + this.cir + (subcktIndex < 0 ? ": .SUBCKT not found" : ": .ENDS not found"));
                this.netlistLines.clear();
                if (Prefs.playSounds) LibraryFiles.playSound(LibraryFiles.errorSound);
            } else {
                // The tail is cleared before the head. Clearing the head first would shift the
                // list, and endsIndex would no longer point at the .ENDS line.
                this.netlistLines.subList(endsIndex, this.netlistLines.size()).clear();
                this.netlistLines.subList(0, subcktIndex + 1).clear();
            }
        }

    }


    /**
     * An entry is either a whole item (pin null), used for wires and schematic pins, or one pin
     * shape of an instance. setNet writes the net to whichever of the two it holds.
     */
    class NetEntry {
        SCI sci;
        SymbolDrawing.Shape pin;

        NetEntry(SCI sci, SymbolDrawing.Shape pin) {
            this.sci = sci;
            this.pin = pin;
        }

        void setNet(Net to) {
            if (this.pin == null) {
                sci.net = to;
            } else {
                pin.net = to;
            }
        }
    }

    /**
     * Constructing a Net registers it in the circuit's nets list, so that list must exist first.
     * connectNets creates it before building any nets.
     */
    class Net extends ArrayList<NetEntry> {
        String netName;

        Net(SCI sci, SymbolDrawing.Shape pin) {
            addNode(sci, pin);
            nets.add(this);
        }

        void addNode(SCI sci, SymbolDrawing.Shape pin) {
            NetEntry entry = new NetEntry(sci, pin);
            entry.setNet(this);
            add(entry);
        }

        /**
         * The absorbed net's entries are pointed at this net and then removed from nets. Callers
         * must not still be iterating nets after a merge.
         */
        void merge(Net net) {
            for (NetEntry entry : net) {
                entry.setNet(this);
            }
            addAll(net);
            nets.remove(net);
        }
    }


    /**
     * onEntry gets a null model for a subcircuit reference and a model name for a device model.
     * onFailure marks that netlist generation hit an error.
     */
    interface Reporter {
        void onEntry(String cir, String model);

        void onFailure();
    }


    /**
     * Groups wires whose endpoints touch another wire into nets. Each schematic pin and instance
     * pin is attached to the first wire containing it, or given a net of its own. Each net is then
     * named: schematic pin text wins over wire text, and unnamed nets get N1, N2 and so on.
     * Conflicting labels are renamed, and nets sharing a name are merged.
     */
    void connectNets() {
        if (noConnect) {
            return;
        }
        // Instance names are fixed before nets are built. A rename there counts as a conflict and
        // causes a history push at the end.
        boolean conflict = fixInstanceNames();
        nets = new ArrayList<>(100);
        for (SCI sci : items) {
            sci.net = null;
            sci.nameConflict = false;
            if (sci.type != ItemType.INST) {
                continue;
            }
            for (SymbolDrawing.Shape shape : sci.symbol.shapes)
                shape.net = null;
        }
        for (SCI is : items) {
            if (is.type != ItemType.WIRE) {
                continue;
            }
            float x1 = is.x - is.rx;
            float x2 = is.x + is.rx;
            float y1 = is.y - is.ry;
            float y2 = is.y + is.ry;
            // A wire that joined a net through an earlier wire keeps that net, so growing and
            // merging only ever extend existing nets.
            if (is.net == null) {
                new Net(is, null);
            }
            for (SCI ii : items) {
                if (ii == is) {
                    continue;
                }
                // wireContains is true only for wires and uses ii's extent box, so an endpoint
                // landing mid-span on ii (a T junction) also connects.
                if (wireContains(x1, y1, ii) || wireContains(x2, y2, ii)) {
                    if (ii.net == null) {
                        is.net.addNode(ii, null);
                    } else {
                        if (ii.net != is.net) {
                            is.net.merge(ii.net);
                        }
                    }
                }
            }
        }
        for (SCI sci : items) {
            switch (sci.type) {
                case PIN:
                    for (SCI w : items) {
                        if (wireContains(sci.x, sci.y, w)) {
                            // Every wire got a net in the loop above, so w.net is set here. A pin
                            // only joins the first wire containing it; wires that share that point
                            // were already merged through their endpoints.
                            w.net.addNode(sci, null);
                            break;
                        }
                    }
                    if (sci.net == null) {
                        new Net(sci, null);
                    }
                    break;
                case INST:
                    for (SymbolDrawing.Shape shape : sci.symbol.shapes) {
                        if (shape.type != SymbolDrawing.ShapeType.PIN) continue;
                        for (SCI w : items) {
                            if (wireContains(sci.x + shape.cx, sci.y + shape.cy, w)) {
                                w.net.addNode(sci, shape);
                                break;
                            }
                        }
                        if (shape.net == null) {
                            new Net(sci, shape);
                        }
                    }
                    break;
            }
        }
        int netCount = 1;
        for (Net net : nets) {
            boolean hasConflict = false;
            for (NetEntry entry : net) {
                // Only wire and pin text names a net. For example, with a wire "A" and a pin "OUT"
                // the net becomes "OUT". With wires "A" then "B" and no pin, the first label in
                // entry order, "A", stands.
                String netName = (entry.sci.type == ItemType.WIRE || entry.sci.type == ItemType.PIN) ? entry.sci.text : null;
                if (netName != null) {
                    if (net.netName == null) {
                        net.netName = netName;
                    } else {
                        if (!netName.equals(net.netName)) {
                            hasConflict = true;
                            if (entry.sci.type == ItemType.PIN) {
                                net.netName = netName;
                            }
                        }
                    }
                }
            }
            if (net.netName == null) {
                net.netName = "N" + netCount++;
            }
            // In a conflicting net, every labelled wire and pin is highlighted, and those whose
            // text differs are renamed to the chosen name and logged.
            if (hasConflict) {
                for (NetEntry entry : net) {
                    if (entry.sci.type == ItemType.WIRE || entry.sci.type == ItemType.PIN) {
                        if (entry.sci.text != null) {
                            entry.sci.nameConflict = true;
                            if (!entry.sci.text.equals(net.netName)) {
                                LogPanel.warn("Schematic", name + ": " + "Net name conflict: " + entry.sci.text + " renamed to " + net.netName);
                                entry.sci.setText(net.netName);
                                conflict = true;
                            }
                        }
                    }
                }
            }
        }
        while (mergeNets()) ;
        // Nets sharing a name have been merged by now. Renames change the data, so they are
        // recorded with pushHistory, which also sorts and cleans up the items.
        if (conflict) {
            if (Prefs.playSounds) LibraryFiles.playSound(LibraryFiles.errorSound);
            pushHistory();
        }
        LogPanel.debug("Schematic", name + ": Connect done");
    }

    /**
     * Merges one pair of equally named nets and returns at once, because merge removes from the
     * list being iterated. connectNets calls it until it returns false.
     */
    boolean mergeNets() {
        for (Net net1 : nets) {
            for (Net net2 : nets) {
                if (net1 == net2) continue;
                if (net1.netName.equals(net2.netName)) {
                    net1.merge(net2);
                    return true;
                }
            }
        }
        return false;
    }

    void clearNamed() {
        for (SCI is : items) {
            is.nameConflict = false;
        }
    }

    /**
     * The prefix is "A" for code models and the corner's enum name otherwise. A name without the
     * prefix gets it prepended, and a null name becomes the prefix followed by "null".
     */
    boolean fixInstanceNames() {
        boolean conflict = false;
        for (SCI as : items) {
            if (as.type != ItemType.INST) continue;
            String oldName = as.instName;
            String prefix = as.model.corner.isCodeModel() ? "A" : as.model.corner.name();
            if (oldName == null || !oldName.startsWith(prefix)) {
                as.setInstName(prefix + oldName);
                LogPanel.warn("Schematic", name + ": " + "Instance name prefix: " + oldName + " renamed to " + as.instName);
                conflict = true;
            }
        }
        // One suffix counter is shared by all duplicates, and passes repeat until none are found.
        // For example, three instances named "R1" become R1, R1_1 and R1_2 in the first pass.
        int suffix = 0;
        boolean identical;
        do {
            identical = false;
            for (SCI as : items) {
                if (as.type != ItemType.INST) continue;
                for (SCI bs : items) {
                    if (bs != as && as.type == ItemType.INST && as.instName.equals(bs.instName)) {
                        bs.setInstName(bs.instName + "_" + (++suffix));
                        LogPanel.warn("Schematic", name + ": " + "Instance name conflict: " + as.instName + " renamed to " + bs.instName);
                        identical = true;
                        conflict = true;
                    }
                }
            }
        } while (identical);
        return conflict;
    }

    /**
     * Counts instances of the same corner, or any code model when the new item is a code model.
     * Names whose remainder after the prefix is not an integer, such as "R1_1", are skipped by the
     * empty catch. For example, R1 and R3 give R4.
     */
    String nextInstanceName(SCI into) {
        String prefix = into.model.corner.isCodeModel() ? "A" : into.model.corner.name();
        int max = 0, plen = prefix.length();
        for (SCI as : items) {
            if (as.type != ItemType.INST) continue;
            if (into.model.corner.isCodeModel() ? as.model.corner.isCodeModel() : as.model.corner == into.model.corner) {
                try {
                    int n = Integer.parseInt(as.instName.substring(plen));
                    if (n > max) max = n;
                } catch (Exception x) {
                }
            }
        }
        max++;
        return prefix + max;
    }


    /**
     * Sorts, reloads netlist pins, merges wires and recomputes dots, then snapshots. Snapshots
     * after the current index (the redo branch) are discarded first. For example, from index -1 on
     * an empty list, subList(0, 0) is cleared and the snapshot lands at index 0.
     */
    void pushHistory() {
        Collections.sort(items);
        loadSubcircuit();
        cleanup();
        wipHistory.subList(++wipIndex, wipHistory.size()).clear();
        wipHistory.add(toJson());
        if (wipHistory.size() > 5) {
            wipHistory.remove(0);
            longWip = true;
        }
        wipIndex = wipHistory.size() - 1;
    }

    /**
     * Stepping below snapshot 0 reloads the saved file without the WIP file, which also reconnects
     * nets because wipIndex is then -1. Restoring a snapshot uses loadItems and does not reconnect
     * nets.
     */
    void undo() {
        if (!canUndo()) {
            return;
        }
        if (--wipIndex < 0) {
            load(name, false);
        } else {
            loadItems(wipHistory.get(wipIndex));
        }
    }

    void redo() {
        if (!canRedo()) {
            return;
        }
        loadItems(wipHistory.get(++wipIndex));
    }

    boolean canUndo() {
        if (wipIndex < 0 || wipHistory.size() == 0) {
            return false;
        }
        if (wipIndex == 0 && longWip) {
            return false;
        }
        return true;
    }

    boolean canRedo() {
        return wipIndex < wipHistory.size() - 1;
    }





    /**
     * Returns 3 as soon as any selected instance is found, 1 when selected wires but no instances
     * are found, and 0 otherwise.
     */
    int selectionFlags() {
        int selType = 0;
        for (SCI is : items) {
            if (!is.selected) continue;
            switch (is.type) {
                case INST:
                    return 3;
                case WIRE:
                    selType |= 1;
                    break;
            }
        }
        return selType;
    }

    /**
     * Runs cleanup because joinWires and computeDots skip selected items. Deselecting can
     * therefore merge wires and change the junction dots.
     */
    int setAllSelected(boolean set) {
        for (SCI is : items) {
            is.selected = set;
        }
        cleanup();
        return set ? items.size() : 0;
    }

    /**
     * Meant for repeated calls during a drag. Items inside the new rectangle are selected; items
     * that were inside the previous one but are not now are deselected; everything else keeps its
     * state. Returns the number selected.
     */
    int selectInRect(RectF limit) {
        int total = 0;
        for (SCI is : items) {
            if (is.isInside(limit)) {
                is.selected = true;
            } else {
                if (is.isInside(dragRect)) {
                    is.selected = false;
                }
            }
            if (is.selected) {
                total++;
            }
        }
        dragRect.set(limit);
        return total;
    }

    SCI firstSelected() {
        for (SCI is : items) {
            if (is.selected) {
                return is;
            }
        }
        return null;
    }

    /**
     * Picks the item with the smallest distanceTo. For example, a squared distance of 100 is 10
     * units, or 20 pixels at scale 2; beyond Prefs.pickDistance, nothing is toggled. The return
     * value is the updated selection count.
     */
    int toggleAt(float x, float y) {
        float dist = 1e12f;
        SCI nearest = null;
        int nSelected = 0;
        for (SCI is : items) {
            float d = is.distanceTo(x, y);
            if (d < dist) {
                dist = d;
                nearest = is;
            }
            if (is.selected) nSelected++;
        }
        if (nearest == null) {
            return 0;
        }
        if (Math.sqrt(dist) * scale > Prefs.pickDistance) {
            return nSelected;
        }
        // The XOR flips the flag, and the count moves by +1 or -1 to match the new state.
        nSelected += (nearest.selected ^= true) ? 1 : -1;
        return nSelected;
    }

    // true if more than one item is selected and all are instances of the same circuit
    boolean isSameCircuitSelection() {
        String cir = null;
        int count = 0;
        for (SCI is : items) {
            if (!is.selected) continue;
            if (is.type != ItemType.INST) {
                return false;
            }
            if (cir == null) {
                cir = is.cir;
            } else if (!is.cir.equals(cir)) {
                return false;
            }
            count++;
        }
        return count > 1;
    }

    /**
     * Only wires and instances take a colour. Instances also update the symbol's colorIndex, so
     * the new colour shows without rebuilding the symbol.
     */
    void setColor(int color) {
        for (SCI is : items) {
            if (!is.selected) continue;
            switch (is.type) {
                case WIRE:
                    is.color = color;
                    break;
                case INST:
                    is.symbol.colorIndex = color;
                    is.color = color;
                    break;
            }
        }
    }

    /**
     * Used on selected instances. For a device, each of the target's named parameters takes the
     * source's value if it has one, else keeps its own; parameters set in neither are dropped. For
     * a subcircuit, target tokens are replaced by source tokens with the same name, and
     * source-only tokens are not added.
     */
    void copyParams(SCI source) {
        String[] altTokens = source.instAttr.trim().split(" +");
        for (SCI is : items) {
            if (!is.selected) {
                continue;
            }
            String[] curTokens = is.instAttr.trim().split(" +");
            String newAttributes = "";
            if (is.model.corner != DeviceDef.Corner.X) {
                for (int i = 0; i < is.model.corner.paramCount; i++) {
                    String matchTok = null;
                    for (String alt : altTokens) {
                        if (alt.matches(is.model.corner.paramNames[i] + "[=#].+")) {
                            matchTok = alt;
                            break;
                        }
                    }
                    if (matchTok == null) {
                        for (String cur : curTokens) {
                            if (cur.matches(is.model.corner.paramNames[i] + "[=#].+")) {
                                matchTok = cur;
                                break;
                            }
                        }
                        if (matchTok != null) newAttributes += matchTok + " ";
                    } else {
                        newAttributes += matchTok + " ";
                    }
                }
                // Function tokens are taken from the target's own attributes, not the source's.
                for (String fu : is.model.corner.functionNames()) {
                    int fStart = -1;
                    for (int i = 0; i < curTokens.length; i++) {
                        if (curTokens[i].length() < 2) {
                            continue;
                        }
                        if (fStart < 0 && curTokens[i].substring(1).equals(fu)) {
                            fStart = i;
                        }
                        if (fStart >= 0) {
                            newAttributes += curTokens[i] + " ";
                        }
                    }
                    if (fStart >= 0) {
                        break;
                    }
                }
            } else {
                for (String cur : curTokens) {
                    String name = cur.replaceFirst("[=#].+", "");
                    boolean matching = false;
                    for (String alt : altTokens) {
                        if (alt.replaceFirst("[=#].+", "").equals(name)) {
                            newAttributes += alt + " ";
                            matching = true;
                            break;
                        }
                    }
                    if (!matching) {
                        newAttributes += cur + " ";
                    }

                }
            }
            // The target is switched to the source's circuit, and to the source's model when it
            // has one. Parameters and the function were built against the target's old corner just
            // above.
            is.setInstance(source.cir, is.rotation, is.instName, source.instModel != null ? source.instModel : is.instModel, newAttributes.trim());
            if (source.color != -2) is.color = source.color;
        }
    }

    /**
     * Selected items move by (dx, dy). An unselected wire flagged by markWireJoins stretches only
     * along its own axis, by moving its centre half the step and changing its half-length by half
     * the step. For example, x=100, rx=50 (50..150) with dx=20 and connectedRight gives 50..170;
     * with connectedLeft it gives 70..150.
     */
    void stretchSelected(float dx, float dy) {
        for (SCI is : items) {
            if (is.selected) {
                is.x += dx;
                is.y += dy;
                continue;
            }
            if (is.connectedLeft) {
                if (is.rotation == 0 && dy == 0) {
                    is.x += 0.5f * dx;
                    is.rx -= 0.5f * dx;
                    continue;
                } else {
                    if (is.rotation == 1 && dx == 0) {
                        is.y += 0.5f * dy;
                        is.ry -= 0.5f * dy;
                        continue;
                    }
                }
            }
            if (is.connectedRight) {
                if (is.rotation == 0 && dy == 0) {
                    is.x += 0.5f * dx;
                    is.rx += 0.5f * dx;
                } else {
                    if (is.rotation == 1 && dx == 0) {
                        is.y += 0.5f * dy;
                        is.ry += 0.5f * dy;
                    }
                }
            }
        }
    }

    /**
     * Only the original size is looped over, so the copies added here are not duplicated again.
     * Each copy is offset by (+384, -128), and the selection moves to the copies.
     */
    void duplicateSelected() {
        int size = items.size();
        for (int i = 0; i < size; i++) {
            SCI original = items.get(i);
            if (!original.selected) {
                continue;
            }
            SCI dup = original.clone();
            dup.x += 384f;
            dup.y -= 128f;
            original.selected = false;
            dup.selected = true;
            items.add(dup);
        }
    }

    /**
     * Walking backwards keeps removals from shifting the indexes still to be visited.
     */
    void deleteSelected() {
        for (int i = items.size() - 1; i >= 0; i--) {
            if (items.get(i).selected) {
                items.remove(i);
            }
        }
    }

    void moveSelected(float dx, float dy) {
        for (SCI is : items) {
            if (is.selected) {
                is.x += dx;
                is.y += dy;
            }
        }
    }

    /**
     * The pivot is the mean of the selected centres. For example, items at (0,0) and (128,0) turn
     * about (64,0).
     */
    void rotateSelected(SymbolDrawing.Transform how) {
        float cx = 0, cy = 0;
        int nItems = 0;
        for (SCI is : items) {
            if (is.selected) {
                cx += is.x;
                cy += is.y;
                nItems++;
            }
        }
        if (nItems > 0) {
            cx /= nItems;
            cy /= nItems;
        }
        for (SCI is : items) {
            if (is.selected) {
                is.transform(cx, cy, how);
            }
        }
    }

    /**
     * Points selected instances at the same sub-path under another library root. With deep,
     * subcircuits are relinked recursively and saved as WIP.
     */
    void relink(String libRoot, boolean deep) {
        // An instance whose target folder is missing keeps its old path and is logged. The error
        // sound plays once at the end.
        boolean missing = false;
        for (SCI inst : items) {
            if (!inst.selected || inst.type != ItemType.INST) {
                continue;
            }
            String subPath = LibraryFiles.getSubPath(inst.cir);
            String newCir = LibraryFiles.joinPath(libRoot, subPath);
            if (LibraryFiles.getFile(newCir).isDirectory()) {
                inst.setInstance(newCir, inst.rotation, inst.instName, inst.instModel, inst.instAttr);
            } else {
                LogPanel.warn("Schematic", name + ": " + newCir + " missing - " + inst.instName + " unchanged");
                missing = true;
            }
            // inst.cir is the new path if the relink succeeded, and the old one otherwise. The
            // subcircuit is loaded with noConnect, recorded with pushHistory and written only to
            // its WIP file.
            if (deep && inst.model.corner == DeviceDef.Corner.X) {
                Circuit c = new Circuit(inst.cir, false, true);
                c.setAllSelected(true);
                c.relink(libRoot, deep);
                c.pushHistory();
                c.save(true);
            }
        }
        if (missing && Prefs.playSounds) LibraryFiles.playSound(LibraryFiles.errorSound);
    }


    /**
     * Instances are counted only when LibraryFiles.enabled is set; otherwise the count stays 0 and
     * the 10-instance limits never apply. Above that limit, neither the WIP file nor Schematic.sys
     * is written.
     */
    void save(boolean toWip) {
        int numInst = 0;
        if (LibraryFiles.enabled) {
            for (SCI is : items) if (is.type == ItemType.INST) numInst++;
        }
        if (toWip) {
            if (wipHistory.size() > 0 && numInst <= 10) {
                JSONObject sch = new JSONObject();
                LibraryFiles.putArray(sch, "wip", new JSONArray(wipHistory));
                LibraryFiles.putInt(sch, "lastWip", wipIndex);
                LibraryFiles.putBool(sch, "longWip", longWip);
                LibraryFiles.writeJson(LibraryFiles.joinProjectPath(name, "Schematic.wip.sys"), sch);
            } else {
                clearWip();
            }
        } else {
            clearWip();
            if (numInst <= 10) {
                LibraryFiles.writeJson(LibraryFiles.joinProjectPath(name, "Schematic.sys"), toJson());
                LogPanel.info("Schematic", name + ": " + "Saved");
            }
            // Nets are connected before netlisting because toNetlistLine reads the pin shapes' net
            // names. When Spice.cir is not written, the netlist is still built so its warnings
            // reach the log; the null reporter records no failures.
            connectNets();
            if (Prefs.saveSubCkt && numInst <= 10) {
                LibraryFiles.writeLines(name + "/Spice.cir", toSubcktNetlist(null));
            } else {
                toSubcktNetlist(null);
            }
        }
    }

    /**
     * The netlist builders read an existing WIP file as unsaved edits and report a failure.
     */
    boolean hasWipFile() {
        File fp = new File(LibraryFiles.joinProjectPath(this.name, "Schematic.wip.sys"));
        return fp.isFile();
     }

    /**
     * The in-memory history is cleared along with the file, so there is nothing to undo after a
     * save.
     */
    void clearWip() {
        new File(LibraryFiles.joinProjectPath(this.name, "Schematic.wip.sys")).delete();
        wipHistory.clear();
        wipIndex = -1;
        longWip = false;
    }

    void deleteSavedFile() {
        File fp = new File(LibraryFiles.joinProjectPath(this.name, "Schematic.sys"));
        if (!fp.isFile()) return;
        fp.delete();
    }


    /**
     * Only the first PARAM item counts, both for the .PARAM line and for the .SUBCKT header.
     */
    SCI findParam() {
        for (SCI is : items) {
            if (is.type == ItemType.PARAM) {
                return is;
            }
        }
        return null;
    }

    /**
     * Newline-separated parameters become one space-separated string. For example, "A=1\nB=2\n"
     * gives "A=1 B=2".
     */
    String paramString() {
        String s = "";
        SCI pr = findParam();
        if (pr != null) {
            s = pr.text.replaceAll("\n+", " ").trim();
        }
        return s;
    }


    /**
     * Items are drawn in list order, so moving one to the end paints it over the rest.
     */
    void bringToFront(SCI is) {
        items.remove(is);
        items.add(is);
    }

    void removeItem(SCI fromList) {
        items.remove(fromList);
    }

    /**
     * Stores the canvas and scale for the SCI drawing methods, outlines any drag rectangle, then
     * draws items in list order and a dot at every point counted at least three times.
     */
    void draw(Canvas canvas, Float scale) {
        this.canvas = canvas;
        this.scale = scale;
        if (!dragRect.isEmpty()) {
            canvas.drawRect(dragRect.left * this.scale, dragRect.top * this.scale, dragRect.right * this.scale, dragRect.bottom * this.scale, Prefs.selectPaint);
        }
        for (SCI is : items) {
            is.draw();
        }
        for (int i = 0; i < pointCount; i++) {
            if (pointCounts[i] >= 3) {
                this.canvas.drawCircle(pointX[i] * this.scale, pointY[i] * this.scale, 1.0f, Prefs.dotPaint);
            }
        }
    }

    /**
     * While the accumulated rectangle still has zero width and height, the next item's bounds
     * replace it instead of being unioned. The origin of the initial empty RectF is therefore
     * never included.
     */
    RectF bounds() {
        RectF r = new RectF();
        for (SCI is : items) {
            RectF ii = is.bounds();
            if (r.width() == 0 && r.height() == 0) {
                r.set(ii);
            } else {
                if (ii.left < r.left) {
                    r.left = ii.left;
                }
                if (ii.top < r.top) {
                    r.top = ii.top;
                }
                if (ii.right > r.right) {
                    r.right = ii.right;
                }
                if (ii.bottom > r.bottom) {
                    r.bottom = ii.bottom;
                }
            }
        }
        return r;
    }

    /**
     * joinWires performs at most one merge per call, because the merge removes an item from the
     * list it iterates, so it is repeated until it reports none. Dots are computed afterwards on
     * the final wires.
     */
    void cleanup() {
        while (joinWires()) ;
        computeDots();
    }

    /**
     * Every endpoint of an unselected wire that lies on another unselected wire is registered with
     * addDot. A T junction starts at 3 and so gets a dot. Two wires meeting end to end reach only
     * 2, while three ends meeting reach at least 3.
     */
    void computeDots() {
        pointCount = 0;
        for (SCI is : items) {
            if (is.type != ItemType.WIRE || is.selected) {
                continue;
            }
            float x1 = is.x - is.rx;
            float x2 = is.x + is.rx;
            float y1 = is.y - is.ry;
            float y2 = is.y + is.ry;
            for (SCI ii : items) {
                if (ii != is && !ii.selected) {
                    if (wireContains(x1, y1, ii)) addDot(x1, y1, ii);
                    if (wireContains(x2, y2, ii)) addDot(x2, y2, ii);
                }
            }
        }
    }

    /**
     * An inclusive test against the wire's extent box. For a wire with one zero half-extent, this
     * is the same as lying on the segment, endpoints included.
     */
    boolean wireContains(float x, float y, SCI ii) {
        if (ii.type != ItemType.WIRE) {
            return false;
        }
        return (x >= ii.x - ii.rx && x <= ii.x + ii.rx && y >= ii.y - ii.ry && y <= ii.y + ii.ry);
    }

    /**
     * True only strictly inside the span along the wire's axis; the other coordinate is not
     * checked. At an endpoint of ii it returns false.
     */
    boolean isOnWire(float x, float y, SCI ii) {
        if (ii.type != ItemType.WIRE) {
            return false;
        }
        if (ii.rotation == 0) {
            if (!(x > ii.x - ii.rx && x < ii.x + ii.rx)) {
                return false;
            }
        } else {
            if (!(y > ii.y - ii.ry && y < ii.y + ii.ry)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Points are matched by exact float equality. A new point starts at 3 when it sits strictly
     * inside ii's span, and at 1 otherwise.
     */
    void addDot(float x, float y, SCI ii) {
        int i = 0;
        while (i < pointCount) {
            if (x == pointX[i] && y == pointY[i]) {
                pointCounts[i]++;
                return;
            }
            i++;
        }
        pointX[pointCount] = x;
        pointY[pointCount] = y;
        pointCounts[pointCount] = isOnWire(x, y, ii) ? 3 : 1;
        pointCount++;
    }

    /**
     * Looks for an endpoint of one wire lying on another where no third wire also contains that
     * point, so real junctions are kept. The first merge that mergeWires accepts ends the scan.
     * Selected wires are skipped, so wires being dragged are not merged.
     */
    boolean joinWires() {
        for (SCI is : items) {
            if (is.type != ItemType.WIRE || is.visited || is.selected) {
                continue;
            }
            float x1 = is.x - is.rx;
            float x2 = is.x + is.rx;
            float y1 = is.y - is.ry;
            float y2 = is.y + is.ry;
            for (SCI ii : items) {
                if (ii == is || ii.visited || ii.selected) {
                    continue;
                }
                if (wireContains(x1, y1, ii)) {
                    boolean junction = false;
                    for (SCI iii : items) {
                        if (iii != is && iii != ii && !iii.visited && !iii.selected && wireContains(x1, y1, iii)) {
                            junction = true;
                        }
                    }
                    if (!junction && mergeWires(is, ii)) {
                        return true;
                    }
                }
                if (wireContains(x2, y2, ii)) {
                    boolean junction = false;
                    for (SCI iii : items) {
                        if (iii != is && iii != ii && !iii.visited && !iii.selected && wireContains(x2, y2, iii)) {
                            junction = true;
                        }
                    }
                    if (!junction && mergeWires(is, ii)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Only wires with the same rotation merge. The result spans both extents: 0..100 (x=50, rx=50)
     * merged with 100..160 gives x=80, rx=80. into keeps its own text, or takes from's if it has
     * none. from is removed from items.
     */
    boolean mergeWires(SCI into, SCI from) {
        if (into.rotation != from.rotation) {
            return false;
        }
        float xb = Math.min(into.x - into.rx, from.x - from.rx);
        float xe = Math.max(into.x + into.rx, from.x + from.rx);
        into.x = (xb + xe) * 0.5f;
        into.rx = (xe - xb) * 0.5f;
        float yb = Math.min(into.y - into.ry, from.y - from.ry);
        float ye = Math.max(into.y + into.ry, from.y + from.ry);
        into.y = (yb + ye) * 0.5f;
        into.ry = (ye - yb) * 0.5f;
        if (into.text == null && from.text != null) {
            into.setText(from.text);
        }
        items.remove(from);
        return true;
    }


    /**
     * For a netlist-only circuit, every item but the netlist item is dropped. Its pins and
     * parameter block are then rebuilt from the file, so they always reflect the netlist on disk.
     */
    void loadSubcircuit() {
        if (!isNetlistOnly()) {
            return;
        }
        SCI netlistItem = items.get(0);
        items.clear();
        items.add(netlistItem);
        netlistItem.setNetlist(netlistItem.cir);
    }

    /**
     * wipHistory is appended to, not cleared, so this expects an empty history unless useWip is
     * false. A WIP list whose lastWip is -1 fills the history but still shows the saved file, and
     * nets are connected only in that case or when no WIP file is used.
     */
    void load(String fileName, boolean useWip) {
        this.name = fileName;
        JSONObject schematic = LibraryFiles.readJson(LibraryFiles.joinProjectPath(fileName, "Schematic.sys"));
        if (useWip && new File(LibraryFiles.joinProjectPath(fileName, "Schematic.wip.sys")).isFile()) {
            JSONObject wipJson = LibraryFiles.readJson(LibraryFiles.joinProjectPath(fileName, "Schematic.wip.sys"));
            JSONArray wipList = wipJson.optJSONArray("wip");
            if (wipList != null && wipList.length() > 0) {
                for (int i = 0; i < wipList.length(); i++) {
                    wipHistory.add(wipList.optJSONObject(i));
                }
                wipIndex = wipJson.optInt("lastWip", -1);
                longWip = wipJson.optBoolean("longWip", false);
                if (wipIndex >= 0) {
                    schematic = wipHistory.get(wipIndex);
                }
            }
        }
        loadItems(schematic);
        if (wipIndex < 0) {
            connectNets();
        }
    }

    /**
     * Replaces the item list, skipping entries that are not JSON objects. A missing "items" array
     * gives an empty schematic.
     */
    void loadItems(JSONObject schematic) {
        JSONArray jsonArray = schematic.optJSONArray("items");
        if (jsonArray != null) {
            this.items = new ArrayList<>(jsonArray.length() + 50);
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject item = jsonArray.optJSONObject(i);
                if (item == null) continue;
                items.add(new SCI(item));
            }
        } else {
            this.items = new ArrayList<>(100);
        }
        loadSubcircuit();
        cleanup();
    }

    /**
     * A netlist-only circuit stores only its netlist item, because the pins and parameters are
     * regenerated from the file on load.
     */
    JSONObject toJson() {
        JSONObject sch = new JSONObject();
        JSONArray itemArray = new JSONArray();
        if (isNetlistOnly()) {
            itemArray.put(items.get(0).toJson());
        } else {
            for (SCI is : items) {
                itemArray.put(is.toJson());
            }
        }
        LibraryFiles.putArray(sch, "items", itemArray);
        return sch;
    }

    /**
     * Builds a full netlist: top-level lines, then each referenced subcircuit block, then model
     * lines. Any failure sets netlistFailed to true.
     */
    ArrayList<String> toNetlist(String[] modelCorners) {
        ArrayList<String> lines = new ArrayList<>(200);
        ArrayList<String> subcktsToWrite = new ArrayList<>(20);
        ArrayList<String[]> modelsToWrite = new ArrayList<>(20);

        netlistFailed = false;
        // Subcircuit paths and (cir, model) pairs are each recorded once, in first-seen order.
        Reporter reporter = new Reporter() {
            public void onEntry(String cir, String model) {
                if (model == null) {
                    boolean existing = false;
                    for (String c : subcktsToWrite) {
                        if (c.equals(cir)) {
                            existing = true;
                            break;
                        }
                    }
                    if (!existing) {
                        subcktsToWrite.add(cir);
                    }
                } else {
                    boolean existing = false;
                    for (String[] m : modelsToWrite) {
                        if (m[0].equals(cir) && m[1].equals(model)) {
                            existing = true;
                            break;
                        }
                    }
                    if (!existing) {
                        modelsToWrite.add(new String[]{cir, model});
                    }
                }
            }

            public void onFailure() {
                netlistFailed = true;
            }
        };
        if (hasWipFile()) {
            LogPanel.warn("Schematic", name + ": " + "Edits not saved");
            reporter.onFailure();
        }
        lines.add("*  " + this.name);
        lines.add("");
        if (this.findParam() != null) {
            lines.add(".PARAM " + paramString());
            lines.add("");
        }
        for (SCI is : items) {
            switch (is.type) {
                case INST:
                    lines.add(is.toNetlistLine(reporter));
                    break;
                case NETLIST:
                    lines.addAll(is.netlistLines);
                    break;
            }
        }
        // Subcircuits are emitted in waves. Emitting one may report new ones, which are appended
        // and handled in the next wave. For example, top references A, and A references B and A
        // again: wave one writes A, wave two writes B, and the loop ends when a wave adds nothing.
        int lastSubCirNo = 0, thisSubCirNo = subcktsToWrite.size();
        while (thisSubCirNo > lastSubCirNo) {
            for (int i = lastSubCirNo; i < thisSubCirNo; i++) {
                lines.add("");
                String cir = subcktsToWrite.get(i);
                lines.addAll(new Circuit(cir, false, false).toSubcktNetlist(reporter));
            }
            lastSubCirNo = thisSubCirNo;
            thisSubCirNo = subcktsToWrite.size();
        }
        // Models are resolved with the requested corners and written only when DeviceDef finds a
        // model.
        for (String[] model : modelsToWrite) {
            lines.add("");
            DeviceDef mdl = new DeviceDef(model[0], model[1], modelCorners);
            if (mdl.hasModel()) {
                lines.add(mdl.commentLine);
                lines.add(mdl.modelLine);
            }
        }
        return lines;
    }

    /**
     * With a null reporter, problems are still logged but nowhere recorded. Each schematic pin
     * needs a name and, when the symbol has shapes, a matching symbol pin.
     */
    ArrayList<String> toSubcktNetlist(Reporter reporter) {
        if (reporter == null) {
            reporter = new Reporter() {
                public void onEntry(String cir, String model) {

                }

                public void onFailure() {

                }
            };
        }
        ArrayList<String> lines = new ArrayList<>(100);
        if (hasWipFile()) {
            LogPanel.warn("Schematic", name + ": " + "Edits not saved");
            reporter.onFailure();
        }
        lines.add("*  " + this.name);
        String headerLine = ".SUBCKT " + subcktName(this.name);
        // This is the symbol of this circuit itself. Its pin order fixes the header order, which
        // matches the order toNetlistLine uses when instantiating it.
        SymbolDrawing sd = new SymbolDrawing(name);
        for (SCI is : this.items) {
            if (is.type != ItemType.PIN) continue;
            if (is.text == null || is.text.length() == 0) {
                LogPanel.warn("Schematic", name + ": " + "Empty pin name");
                reporter.onFailure();
            } else if (!sd.shapes.isEmpty()) {
                boolean hasSym = false;
                for (SymbolDrawing.Shape shape : sd.shapes) {
                    if (shape.type == SymbolDrawing.ShapeType.PIN && shape.getText() != null && shape.getText().equals(is.text)) {
                        hasSym = true;
                        break;
                    }
                }
                if (!hasSym) {
                    LogPanel.warn("Symbol", name + ": " + "Missing pin " + is.text);
                    reporter.onFailure();
                }
            }
        }
        for (SymbolDrawing.Shape shape : sd.shapes) {
            if (shape.type != SymbolDrawing.ShapeType.PIN) continue;
            if (shape.getText() == null || shape.getText().length() == 0) {
                LogPanel.warn("Symbol", name + ": " + "Empty pin name");
                reporter.onFailure();
            } else {
                boolean hasPin = false;
                for (SCI is : this.items) {
                    if (is.type == ItemType.PIN && is.text != null && is.text.equals(shape.getText())) {
                        hasPin = true;
                        break;
                    }
                }
                // A symbol pin missing from the schematic is only logged. It does not count as a
                // failure and still goes into the header.
                if (!hasPin) {
                    LogPanel.warn("Shematic", name + ": " + "Missing pin " + shape.getText());
                }
                headerLine += " " + shape.getText();
            }
        }
        lines.add(headerLine + " " + paramString());
        for (SCI is : items) {
            if (is.type == ItemType.INST) {
                lines.add(is.toNetlistLine(reporter));
            }
            if (is.type == ItemType.NETLIST) {
                lines.addAll(is.netlistLines);
            }
        }
        lines.add(".ENDS " + subcktName(this.name));
        return lines;
    }

    /**
     * Drops the first character, turns '/' into '_' and upper-cases with the US locale, so the
     * result does not depend on the device language. For example, "/lib/amp" gives "LIB_AMP".
     */
    static String subcktName(String name) {
        return name.substring(1).replace('/', '_').toUpperCase(Locale.US);
    }

    static float square(float value) {
        return value * value;
    }

    /**
     * Squared values are compared throughout distanceTo, so no square root is taken until
     * toggleAt.
     */
    static float squaredDistance(float dx, float dy) {
        return dx * dx + dy * dy;
    }


    /**
     * Removes wires with both half-extents zero. It walks backwards so removals do not shift the
     * indexes still to be visited.
     */
    void removeZeroWires() {
        for (int i = items.size() - 1; i >= 0; i--) {
            SCI is = items.get(i);
            if (is.type == ItemType.WIRE && is.rx == 0 && is.ry == 0) {
                items.remove(i);
            }
        }
    }

    /**
     * Relies on the netlist item being at index 0, which the type sort in pushHistory and
     * loadSubcircuit maintain.
     */
    boolean isNetlistOnly() {
        return !items.isEmpty() && items.get(0).type == ItemType.NETLIST;
    }

    /**
     * Prepares for stretchSelected by flagging each unselected wire whose low end (x1, y1) or high
     * end (x2, y2) touches a selected wire, instance pin or schematic pin. Selected wires are
     * matched by containment, and pins by exact coordinates. A wire attached at both ends is
     * instead added to the selection, so it moves whole.
     */
    void markWireJoins() {
        for (SCI is : items) {
            is.connectedLeft = false;
            is.connectedRight = false;
        }
        for (SCI wire : items) {
            if (wire.selected || wire.type != ItemType.WIRE) continue;
            float x1 = wire.x - wire.rx;
            float x2 = wire.x + wire.rx;
            float y1 = wire.y - wire.ry;
            float y2 = wire.y + wire.ry;
            for (SCI other : items) {
                if (!other.selected) continue;
                switch (other.type) {
                    case WIRE:
                        wire.connectedLeft |= wireContains(x1, y1, other);
                        wire.connectedRight |= wireContains(x2, y2, other);
                        break;
                    case INST:
                        for (SymbolDrawing.Shape shape : other.symbol.shapes) {
                            if (shape.type != SymbolDrawing.ShapeType.PIN) continue;
                            wire.connectedLeft |= other.x + shape.cx == x1 && other.y + shape.cy == y1;
                            wire.connectedRight |= other.x + shape.cx == x2 && other.y + shape.cy == y2;
                        }
                        break;
                    case PIN:
                        wire.connectedLeft |= other.x == x1 && other.y == y1;
                        wire.connectedRight |= other.x == x2 && other.y == y2;
                        break;
                }
            }
        }
        for (SCI is : items) {
            if (is.connectedLeft && is.connectedRight) {
                is.selected = true;
                is.connectedLeft = false;
                is.connectedRight = false;
            }
        }
    }

}
