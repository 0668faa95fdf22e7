/*
 * Loads a schematic symbol's shapes from JSON, computes their bounds, draws them on an Android
 * Canvas at a zoom scale, and turns pin name templates into net text. A symbol comes from
 * Symbol.sys, or, while editing, from a state saved in Symbol.wip.sys; a placed symbol also gets
 * its shapes rotated or mirrored and its INST and ATTR texts filled in. The inner Shape objects
 * read outer state: canvas, scale, the paints, bodyBounds, placed, hidePins and showAxes. So
 * computeBounds must run after shapes change, and draw sets canvas and scale before any shape
 * draws.
 */
package eu.draveto.wespice;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Used for symbol editing and drawing within schematic workspace.
 *
 */
class SymbolDrawing {
    /**
     * Letters formatAttr tries, in this order, in front of the attribute id when looking for
     * constant pins; the first matching pin wins.
     */
    static final String[] symbolPrefixes = {"V", "I", "G", "H"};
    /** canvas of the current draw call, used by the shapes */
    Canvas canvas;

    /**
     * One drawable element in symbol units, multiplied by the outer scale only when drawn;
     * compareTo orders shapes by ShapeType declaration order.
     */
    class Shape implements Comparable<Shape>{
        /**
         * Decides how draw and getBounds read cx, cy, rx and ry.
         */
        ShapeType type;
        /** center or start */
        float cx, cy;
        /** x radius or end, y radius */
        float rx, ry;
        /** shape is highlighted */
        boolean highlighted;

        /** base pin description */
        Circuit.Net net;
        /**
         * When set, a PIN label goes where the pin stub meets the body, moved textSize*24 across
         * the stub, instead of at the pin end.
         */
        boolean pinShift;

        /** text */
        private String text;
        /**
         * rotateShape may swap LEFT and RIGHT through flipAlign; CENTER never changes.
         */
        Paint.Align align = Paint.Align.LEFT;
        /**
         * Size multiplier: the font is textSize*56 units and each line advances textSize*64 units.
         */
        int textSize = 1;
        /**
         * Text split at newlines; setText keeps it null exactly when text is null.
         */
        private String[] lines;
        /** vertical orientation */
        boolean vertical;

        /** oval bounds of an arc, scaled when drawn */
        RectF arcRect = new RectF();

        /**
         * INST and ATTR get default texts so they show and have bounds while editing; the placed
         * constructor replaces them.
         */
        Shape(ShapeType type, float cx, float cy, float rx, float ry) {
            this.type = type;
            this.cx = cx;
            this.cy = cy;
            this.rx = rx;
            this.ry = ry;

            switch (type) {
                case INST: setText("INST"); break;
                case ATTR: setText("ATTR"); break;
            }
        }

        /** draw in zoom ratio */
        void draw() {
            // Each case paints the selectPaint copy first, so the normal stroke lands on top of
            // the highlight.
            switch (type) {
                case LINE: {
                    if (highlighted) {
                        // A LINE runs from (cx-rx, cy-ry) to (cx+rx, cy+ry), so cx,cy is its
                        // midpoint and rx,ry half its extent.
                        canvas.drawLine((cx -rx)* scale, (cy -ry)* scale, (cx +rx)* scale, (cy +ry)* scale, Prefs.selectPaint);
                    }
                    canvas.drawLine((cx -rx)* scale, (cy -ry)* scale, (cx +rx)* scale, (cy +ry)* scale, linePaint);
                    break;
                }
                case ARROW: {
                    // The tip is the shaft's end at (cx+rx, cy+ry); the two barbs run from it to e
                    // and f.
                    float ax = cx + rx;
                    float ay = cy + ry;

                    float w = 64f, wd = 12.8f;
                    float ex, ey, fx, fy;
                    // Axis-aligned shaft: barbs end w/2 behind the tip and wd to each side; a tip
                    // at (100,0) with rx>0 gives barbs to (68, 12.8) and (68, -12.8).
                    if (ry == 0) { ex = fx = ax - w / 2 * Math.signum(rx); ey = ay + wd; fy = ay - wd; }
                    else if (rx == 0) { ey = fy = ay - w / 2 * Math.signum(ry); ex = ax + wd; fx = ax - wd; }
                    else { // 45 degrees
                        ex = ax - w * 0.707f * Math.signum(rx); ey = ay - w * 0.707f * Math.signum(ry);
                        fx = (ax + ax + ex) / 3f; fy = (ay + ey + ey) / 3f;
                        ex = (ax + ex + ex) / 3f; ey = (ay + ay + ey) / 3f;
                    }

                    if (highlighted) {
                        canvas.drawLine(ax * scale, ay * scale, ex * scale, ey * scale, Prefs.selectPaint);
                        canvas.drawLine(ax * scale, ay * scale, fx * scale, fy * scale, Prefs.selectPaint);
                    }
                    canvas.drawLine(ax * scale, ay * scale, ex * scale, ey * scale, linePaint);
                    canvas.drawLine(ax * scale, ay * scale, fx * scale, fy * scale, linePaint);

                    // shaft of the arrow
                    if (highlighted) {
                        canvas.drawLine((cx -rx)* scale, (cy -ry)* scale, (cx +rx)* scale, (cy +ry)* scale, Prefs.selectPaint);
                    }
                    canvas.drawLine((cx -rx)* scale, (cy -ry)* scale, (cx +rx)* scale, (cy +ry)* scale, linePaint);
                    break;
                }
                // cx,cy is the center and rx,ry the half width and half height; setGeometry keeps
                // both non-negative for RECT.
                case RECT: {
                    if (highlighted) {
                        canvas.drawRect((cx - rx) * scale, (cy - ry) * scale, (cx + rx) * scale, (cy + ry) * scale, Prefs.selectPaint);
                    }
                    canvas.drawRect((cx - rx) * scale, (cy - ry) * scale, (cx + rx) * scale, (cy + ry) * scale, linePaint);
                    break;
                }
                // Only rx is the radius, but ry still feeds getBounds and decides whether the
                // circle counts toward bodyBounds.
                case CIRC: {
                    if (highlighted) {
                        canvas.drawCircle(cx * scale, cy * scale, rx * scale, Prefs.selectPaint);
                    }
                    canvas.drawCircle(cx * scale, cy * scale, rx * scale, linePaint);
                    break;
                }
                // Every branch calls arcRect.set before the in-place scaling below, so scaling the
                // reused rect never compounds across draws.
                case ARC: {
                    float ang0, sweep;
                    // Half arcs have radius |rx| or |ry| and the same end points as a LINE with
                    // these values; with rx<0, cx+rx is already the smaller edge.
                    if (ry == 0 && rx > 0) { // upper half
                        arcRect.set(cx - rx, cy - rx, cx + rx, cy + rx);
                        ang0 = 180f;
                        sweep = 180f;
                    } else if (ry == 0) { // lower half
                        arcRect.set(cx + rx, cy + rx, cx - rx, cy - rx);
                        ang0 = 0;
                        sweep = 180f;
                    } else if (rx == 0 && ry > 0) { // right half
                        arcRect.set(cx - ry, cy - ry, cx + ry, cy + ry);
                        ang0 = 270f;
                        sweep = 180f;
                    } else if (rx == 0) { // left half
                        arcRect.set(cx + ry, cy + ry, cx - ry, cy - ry);
                        ang0 = 90f;
                        sweep = 180f;
                    } else if (Math.abs(rx) == Math.abs(ry)) { // quarter
                        arcRect.set(cx - 3 * ry, cy - rx, cx + ry, cy + 3 * rx);
                        ang0 = 135f + (2f + Math.signum(ry)) * 45f * Math.signum(rx);
                        sweep = 90f;
                        arcRect.sort();
                    } else {
                        // General arc: a circle tangent to the dominant axis at the start point
                        // (cx-rx, cy-ry) and passing through (cx+rx, cy+ry); r solves r =
                        // (dx²+dy²)/dy. For rx=20, ry=10 at the origin: r=50, center (-20,40),
                        // start 270, sweep 53.13, ending at (20,10).
                        float dx = Math.abs(rx), dy = Math.abs(ry), sx = Math.signum(rx), sy = Math.signum(ry);
                        double angle;
                        if (dx > dy) {
                            float r = dx * dx / dy + dy;
                            arcRect.set(cx - (dx + r) * sx, cy - ry, cx - (dx - r) * sx,
                                    cy - (dy - r * 2) * sy);
                            ang0 = 90f * (2f + sy);
                            angle = Math.atan2(ry, rx);
                        } else {
                            float r = dy * dy / dx + dx;
                            arcRect.set(cx - rx, cy - (dy + r) * sy, cx - (dx - 2 * r) * sx, cy - (dy - r) * sy);
                            ang0 = 90f * (1f + sx);
                            angle = Math.atan2(rx, -ry);
                        }
                        // twice the angle, in degrees
                        sweep = (float) (angle * 114.59155902616465);
                        if (sweep > 180f) sweep -= 360f;
                        if (sweep < -180f) sweep += 360f;
                        // A negative sweep is turned into the same arc drawn from its other end,
                        // so drawArc always gets a positive sweep.
                        if (sweep < 0) {
                            ang0 += sweep;
                            sweep = -sweep;
                        }
                        arcRect.sort();
                    }
                    arcRect.left *= scale;
                    arcRect.top *= scale;
                    arcRect.right *= scale;
                    arcRect.bottom *= scale;
                    if (highlighted) {
                        canvas.drawArc(arcRect, ang0, sweep, false, Prefs.selectPaint);
                    }
                    canvas.drawArc(arcRect, ang0, sweep, false, linePaint);
                    break;
                }
                case TEXT: {
                    drawText(cx, cy, textPaint);
                    break;
                }
                case INST: {
                    drawText(cx, cy, Prefs.symInstPaint);
                    break;
                }
                case ATTR: {
                    drawText(cx, cy, Prefs.symAttrPaint);
                    break;
                }
                // A pin stub leads to the body outline, so drawPin needs bodyBounds from
                // computeBounds.
                case PIN: {
                    drawPin();
                    break;
                }
            }
        }

        void drawPin() {
            // Compares the pin against both diagonals of bodyBounds, cross-multiplied to avoid
            // division. With body (0,0,100,100) and a pin at (-20,50), near_h is true and near_v
            // false, so the pin is in the left region and the stub ends at (0,50).
            boolean near_h = (cy - bodyBounds.top) * bodyBounds.width() > (cx - bodyBounds.left) * bodyBounds.height();
            boolean near_v = (bodyBounds.bottom - cy) * bodyBounds.width() < (cx - bodyBounds.left) * bodyBounds.height();

            float cx2, cy2;
            // Bottom region goes to (cx, bottom), left to (left, cy), right to (right, cy), top to
            // (cx, top). A zero-size body puts every pin in the top case.
            if (near_h) cx2 = near_v ? cx : bodyBounds.left; else cx2 = near_v ? bodyBounds.right : cx;
            if (near_h) cy2 = near_v ? bodyBounds.bottom : cy; else cy2 = near_v ? cy : bodyBounds.top;

            canvas.drawLine(cx * scale, cy * scale, cx2 * scale, cy2 * scale, linePaint);

            float pr = 12f * scale;
            if (highlighted) {
                canvas.drawCircle(cx * scale, cy * scale, 3f * pr, Prefs.selectPaint);
            }

            // Keeps the pin dot at least the line width wide, so it stays visible when zoomed out.
            Prefs.symPinPaint.setStrokeWidth(Math.max(pr, Prefs.lineWidth));
            canvas.drawPoint(cx * scale, cy * scale, Prefs.symPinPaint);

            // Stub and dot are already drawn; only the label is dropped for placed symbols that
            // hide pins.
            if (hidePins && placed) return;

            align = near_h ? Paint.Align.LEFT : Paint.Align.RIGHT;
            // Labels turn vertical for top and bottom pins, whose stubs are vertical.
            vertical = !near_h ^ near_v;

            if (pinShift) {
                if (vertical) {
                    cx2 += textSize * 24f;
                } else {
                    cy2 += textSize * 24f;
                }
                drawText(cx2, cy2, Prefs.symPinTextPaint);
            } else {
                drawText(cx, cy, Prefs.symPinTextPaint);
            }
        }

        /** Draw the text lines horizontally or vertically */
        void drawText(float sx, float sy, Paint paint) {
            // Shapes without text, including a placed INST or ATTR given a null text, draw
            // nothing.
            if (text == null) return;
            int fontSize = textSize;
            // Text that would render below minTextSize pixels is skipped whole, highlight
            // underline included.
            if (fontSize * 56f * scale < Prefs.minTextSize) return;
            paint.setTextSize(fontSize * 56f * scale);
            float shift;
            paint.setTextAlign(align);
            // Moves the text 8 units per textSize away from the anchor on the aligned side.
            if (align == Paint.Align.LEFT) shift = fontSize * 8f;
            else if (align == Paint.Align.CENTER) shift = 0f;
            else shift = -fontSize * 8f;
            shift *= scale;
            float sy2 = 0; // y offset of the current line
            // Lines are drawn in a local frame at the anchor; the -90 rotation makes vertical text
            // read upward, and restore must pair with this save.
            canvas.save();
            canvas.translate(sx * scale, sy * scale);
            if (vertical) canvas.rotate(-90, 0, 0);
            if (showAxes && highlighted) {
                canvas.drawCircle(0, 0, 24f * scale, Prefs.selectPaint);
            }
            // Each baseline sits 8*fontSize above its line's y offset; following lines go down
            // 64*fontSize in the local frame.
            for (String str : lines) {
                if (highlighted) {
                    float length = paint.measureText(str);
                    float sx2 = 0;
                    if (align == Paint.Align.LEFT) sx2 = 0;
                    else if (align == Paint.Align.CENTER) sx2 = -length / 2.0f;
                    else sx2 = -length;
                    // The highlight is an underline as wide as the measured line, placed according
                    // to the alignment.
                    canvas.drawLine(sx2 + shift, sy2, sx2 + shift + length, sy2, Prefs.selectPaint);
                }
                canvas.drawText(str, shift, sy2 - fontSize * 8f * scale, paint);
                sy2 += fontSize * 64f * scale;
            }
            // Anchor cross shown only while editing, never on placed symbols.
            if (showAxes && !placed) {
                canvas.drawLine(-8f * scale, 0, 8f * scale, 0, paint);
                canvas.drawLine(0, -8f * scale, 0, 8f * scale, paint);
            }
            canvas.restore();
        }

        /**
         * Returns a box in unscaled symbol units; computeBounds merges these boxes.
         */
        RectF getBounds() {
            if (type == ShapeType.ARC) {
                // Half arcs cover only their drawn half, e.g. an upper half spans cy-|rx| to cy;
                // sort fixes the rect order when rx or ry is negative.
                if (ry == 0) {
                    RectF bounds = new RectF(cx - rx, cy - rx, cx + rx, cy);
                    bounds.sort();
                    return bounds;
                }
                if (rx == 0) {
                    RectF bounds = new RectF(cx, cy - ry, cx + ry, cy + ry);
                    bounds.sort();
                    return bounds;
                }
            }
            // Text width is the widest line plus 16*textSize padding, measured with textPaint at
            // the unscaled size; this sets textPaint's size, which drawText sets again before
            // drawing.
            if (text != null && type != ShapeType.PIN) {
                float shift = 0;
                textPaint.setTextSize(textSize * 56f);
                float l = 0;
                for (String str : lines) {
                    float m = textPaint.measureText(str) + textSize * 2 * 8f;
                    if (m > l) l = m;
                }
                if (align == Paint.Align.LEFT) shift = 0f;
                else if (align == Paint.Align.CENTER) shift = -l / 2f;
                else shift = -l;
                float top = -textSize * 4 * 16f;
                float height = lines.length * textSize * 4 * 16f;
                // The vertical box is the horizontal one turned -90 degrees: local x becomes
                // negative global y, local y becomes global x.
                if (vertical) return new RectF(cx + top, cy - shift - l,
                        cx + top + height, cy - shift);
                return new RectF(cx + shift, cy + top,
                        cx + shift + l, cy + top + height);
            }
            // Pins, quarter and general arcs, and shapes without text fall back to cx±|rx|,
            // cy±|ry|.
            return new RectF(cx - Math.abs(rx), cy - Math.abs(ry), cx + Math.abs(rx), cy + Math.abs(ry));
        }

        /**
         * The low two bits turn the shape in quarter steps; case 1 maps (x,y) to (y,-x). Text can
         * only be horizontal or turned -90, so a turn that would flip text upside down instead
         * swaps alignment and moves the anchor one line.
         */
        void rotateShape(int rotation) {
            switch (rotation & 3) {
                case 0: break;
                case 1: {
                    setGeometry(cy, -cx, ry, -rx, false);
                    if (vertical) {
                        flipAlign();
                        shiftOrigin(false);
                    }
                    vertical ^= true;
                    break;
                }
                case 2: {
                    setGeometry(-cx, -cy, -rx, -ry, false);
                    flipAlign();
                    shiftOrigin(true);
                    break;
                }
                case 3: {
                    setGeometry(-cy, cx, -ry, rx, false);
                    if (!vertical) {
                        flipAlign();
                        shiftOrigin(false);
                    }
                    vertical ^= true;
                    break;
                }
            }

            // Bit 4 mirrors x after the rotation; fix keeps half and quarter arcs on their side,
            // e.g. an upper half arc keeps rx and stays upper.
            if (rotation > 3) {
                setGeometry(-cx, cy, -rx, ry, true);

                if (!vertical) {
                    flipAlign();
                } else {
                    shiftOrigin(true);
                }
            }
        }

        /** Set position and extent; with fix, half and quarter arcs get their extent negated. */
        void setGeometry(float cx, float cy, float rx, float ry, boolean fix) {
            // Types not listed keep their extent, so CIRC, text and pin shapes only move.
            this.cx = cx;
            this.cy = cy;
            switch (type) {
                case LINE:
                case ARROW:
                    this.rx = rx; this.ry = ry; break;
                case RECT:
                    this.rx = Math.abs(rx); this.ry = Math.abs(ry); break;
                case ARC:
                    if (fix && (this.rx == 0 || this.ry == 0 || Math.abs(this.rx) == Math.abs(this.ry))) {
                        this.rx = -rx; this.ry = -ry;
                    } else {
                        this.rx = rx; this.ry = ry;
                    }
                    break;
            }
        }

        void setText(String text) {
            if (text == null) {
                this.text = null;
                lines = null;
            }
            else lines = (this.text = text).split("\n");
        }

        /**
         * Moves a text anchor by 64 units (one line at textSize 1) along y or x, chosen by
         * direction xor vertical; other types stay put.
         */
        void shiftOrigin(boolean direction) {
            switch (type) {
                case ATTR:
                case INST:
                case TEXT:
                    if (direction ^ vertical) cy += 64f;
                    else cx += 64f;
                    break;
            }
        }

        void flipAlign() {
            switch (align) {
                case LEFT: align = Paint.Align.RIGHT; break;
                case RIGHT: align = Paint.Align.LEFT; break;
            }
        }

        Shape(JSONObject jsonObject) {
            // A missing type means LINE; an unknown type or align name makes valueOf throw.
            type = ShapeType.valueOf(jsonObject.optString("type", ShapeType.LINE.name()));
            cx = (float) jsonObject.optDouble("cx", 0);
            cy = (float) jsonObject.optDouble("cy", 0);
            rx = (float) jsonObject.optDouble("rx", 0);
            ry = (float) jsonObject.optDouble("ry", 0);

            setText(jsonObject.optString("text", null));
            align = Paint.Align.valueOf(jsonObject.optString("align", Paint.Align.LEFT.name()));
            textSize = jsonObject.optInt("textSize", 1);
            vertical = jsonObject.optBoolean("vertical");
            pinShift = jsonObject.optBoolean("pinShift");
        }

        @Override
        public int compareTo(Shape another) {
            return this.type.compareTo(another.type);
        }

        String getText() {
            return text;
        }
    }

    /** Rotation or mirroring step applied by {@link #applyTransform} */
    enum Transform { LEFT, RIGHT, MIRH, MIRV }
    enum ShapeType { NONE, LINE, ARROW, RECT, CIRC, ARC, TEXT, INST, ATTR, PIN }

    /** base id */
    String name;
    /** base type */
    DeviceDef.Corner instType;
    /** shapes of the symbol */
    ArrayList<Shape> shapes;

    /** bounding rect of all elements */
    RectF shapeBounds;
    /** bounding rect of the elements with a nonzero extent */
    RectF bodyBounds;
    /** set when the symbol is placed in a schematic */
    boolean placed = false;
    /** hide pin texts when the symbol is placed in a schematic */
    boolean hidePins = false;
    /** color index, negative for the default color */
    int colorIndex = -1;

    /** last element after symbol wip load */
    int lastWipIndex = -1;
    /** symbol editing jsons */
    ArrayList<JSONObject> wipShapes = new ArrayList<>(6);
    Paint linePaint = new Paint(Prefs.symLinePaint);
    Paint textPaint = new Paint(Prefs.symTextPaint);

    /** Selection rectangle in symbol coordinates, scaled when drawn. */
    RectF selectionRect = new RectF();
    /** zoom ratio */
    float scale;
    boolean longWip;
    boolean showAxes = false;

    SymbolDrawing(String name) {
        loadSymbol(name, true);
    }

    /**
     * Creates a symbol placed in a schematic, with rotated shapes and instance and attribute texts.
     *
     * @param name Symbol name.
     * @param rotation Orientation applied to the shapes.
     * @param color Color index, negative for the default color.
     * @param instName Text for the INST shapes.
     * @param attrs Text for the ATTR shapes.
     */
    SymbolDrawing(String name, int rotation, int color, String instName, String attrs) {
        loadSymbol(name, false);
        colorIndex = color;
        if (shapes.isEmpty()) {
            Shape placeholder = new Shape(ShapeType.TEXT, 0, 0, 0, 0);
            shapes.add(placeholder);
            placeholder.setText("*");
            placeholder.align = Paint.Align.CENTER;
        }
        for (Shape shape : shapes) {
            shape.rotateShape(rotation);
            if (shape.type == ShapeType.INST) {
                shape.setText(instName);
            }
            if (shape.type == ShapeType.ATTR) {
                shape.setText(attrs);
            }
        }
        computeBounds();
        placed = true;
    }

    /**
     * Shapes read canvas and scale from these fields, so both are set first. The selection rect is
     * painted before the shapes, so it lies under them.
     */
    void draw(Canvas canvas, Float scale) {
        this.canvas = canvas;
        this.scale = scale;
        if (!selectionRect.isEmpty()) {
            canvas.drawRect(selectionRect.left * scale, selectionRect.top * scale,
                    selectionRect.right * scale, selectionRect.bottom * scale, Prefs.selectPaint);
        }
        // linePaint and textPaint are per-symbol copies, so a palette color changes only this
        // symbol.
        linePaint.setColor(colorIndex >= 0 ? Prefs.colorPalette[colorIndex] : Prefs.symLineColor);
        textPaint.setColor(colorIndex >= 0 ? Prefs.colorPalette[colorIndex] : Prefs.symLineColor);
        for (Shape shape : shapes) {
            shape.draw();
        }
    }

    /** Apply a transform to an orientation: rotation in the low two bits, mirroring as 4. */
    static int applyTransform(int value, Transform transform) {
        // Orientation values go 0-3 for quarter turns, plus 4 when mirrored. In a mirrored value a
        // turn goes the other way: 5 with LEFT becomes 8, then 0, giving 4.
        boolean mirrored = value > 3;

        switch (transform) {
            case LEFT:
                value = mirrored ? value + 3 : value + 1;
                break;
            case RIGHT:
                value = mirrored ? value + 1 : value + 3;
                break;
            // MIRH falls through into MIRV, so it adds a half turn and toggles the mirror: 0
            // becomes 6; MIRV alone turns 0 into 4.
            case MIRH:
                value += 2;
            case MIRV:
                mirrored = !mirrored;
                break;
        }
        return (value & 3) | (mirrored ? 4 : 0);
    }

    /** Compute bounding rect with rotated shapes.
     */
    void computeBounds() {
        shapeBounds = new RectF();
        bodyBounds = new RectF();
        for (Shape shape : shapes) {
            RectF rectF = shape.getBounds();

            // A rect with zero width and height counts as empty, so the first box that has size
            // replaces it.
            if ((shapeBounds.width() == 0) && (shapeBounds.height() == 0)) shapeBounds.set(rectF);
            else {
                if (rectF.left < shapeBounds.left) shapeBounds.left = rectF.left;
                if (rectF.top < shapeBounds.top) shapeBounds.top = rectF.top;
                if (rectF.right > shapeBounds.right) shapeBounds.right = rectF.right;
                if (rectF.bottom > shapeBounds.bottom) shapeBounds.bottom = rectF.bottom;
            }

            // Only shapes with a nonzero rx or ry shape the body that pin stubs attach to.
            if (shape.rx != 0 || shape.ry != 0) {
                if ((bodyBounds.width() == 0) && (bodyBounds.height() == 0)) bodyBounds.set(rectF);
                else {
                    if (rectF.left < bodyBounds.left) bodyBounds.left = rectF.left;
                    if (rectF.top < bodyBounds.top) bodyBounds.top = rectF.top;
                    if (rectF.right > bodyBounds.right) bodyBounds.right = rectF.right;
                    if (rectF.bottom > bodyBounds.bottom) bodyBounds.bottom = rectF.bottom;
                }
            }

        }
    }

    /** Expand template using values from attributes or gui model */
    String expandTemplate(String template, String unconnected) {
        String expanded = "";
        // The attribute id is the template with every [, ] and % removed; a "[" marks a vector
        // template.
        String value, attrId = template.replaceAll("[]\\[%]", "");
        if (template.contains("[")) { // vector
            // Collects indices 0 up to 99 until the first missing one; pins D0 and D1 on nets a
            // and b turn template "[D]" into "[a b]".
            for (int i = 0; i < 100; i++) {
                if ((value = formatAttr(template, attrId, Integer.toString(i))) == null) {
                    break;
                } else {
                    if (i > 0) expanded += " ";
                    expanded += value;
                }
            }
            if (expanded.length() > 0) return "[" + expanded + "]";
        } else {
            if ((value = formatAttr(template, attrId, "")) != null) return value;
        }
        // When no pin matched, the unconnected text is returned.
        return unconnected;
    }

    /** Load the symbol type, pin visibility and shapes from json */
    void loadFromJson(JSONObject jsonObject) {
        // A missing instType reads as "X"; a missing shapes array gives an empty list, and bounds
        // are recomputed either way.
        instType = DeviceDef.Corner.valueOf(jsonObject.optString("instType", "X"));
        hidePins = jsonObject.optBoolean("hidePins", false);

        JSONArray jsonArray = jsonObject.optJSONArray("shapes");
        if (jsonArray != null) {
            shapes = new ArrayList<>(jsonArray.length() + 10);
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject shapeObject = jsonArray.optJSONObject(i);
                if (shapeObject != null) {
                    shapes.add(new Shape(shapeObject));
                }
            }
        } else {
            shapes = new ArrayList<>(20);
        }

        computeBounds();
    }

    void loadSymbol(String name, boolean loadWipFile) {
        this.name = name;
        // Symbol.sys is read first and stays in use unless a saved edit state is picked.
        JSONObject jsonObject = LibraryFiles.readJson(LibraryFiles.joinProjectPath(name, "Symbol.sys"));
        if (loadWipFile && new File(LibraryFiles.joinProjectPath(name, "Symbol.wip.sys")).isFile()) {
            // load the work in progress states, if any
            JSONObject jsonObjectWip = LibraryFiles.readJson(LibraryFiles.joinProjectPath(name, "Symbol.wip.sys"));
            JSONArray jsonArray = jsonObjectWip.optJSONArray("wip");
            if (jsonArray != null && jsonArray.length() > 0) {
                for (int i = 0; i < jsonArray.length(); i++) {
                    wipShapes.add(jsonArray.optJSONObject(i));
                }
                // lastWip chooses which saved state replaces Symbol.sys and must index into the
                // wip array; -1 keeps the saved symbol.
                lastWipIndex = jsonObjectWip.optInt("lastWip", -1);
                longWip = jsonObjectWip.optBoolean("longWip", false);
                if (lastWipIndex >= 0) {
                    jsonObject = wipShapes.get(lastWipIndex);
                }
            }
        }
        loadFromJson(jsonObject);
    }

    String formatAttr(String template, String attrId, String index) {
        String value;
        // Order: exact pin name, then an N-prefixed pin shown as "~net" for templates without %.
        // With %, each prefix is tried, then P/N pin pairs, which need both pins. "%A" with pin VA
        // on net x gives "%V(x)".
        if ((value = findPinValue(attrId + index)) != null) {
            return value;
        } else if (!template.contains("%")) { // negated costant
            if ((value = findPinValue("N" + attrId + index)) != null) {
                return "~" + value;
            }
        } else {
            for (String letter : symbolPrefixes) { // constant
                if ((value = findPinValue(letter + attrId + index)) != null)
                    return "%" + letter + "(" + value + ")";
            }
            for (String letter : symbolPrefixes) { // differential constant
                value = findPinValue(letter + attrId + "P" + index);
                String value2 = findPinValue(letter + attrId + "N" + index);
                if (value != null && value2 != null)
                    return "%" + letter + "D(" + value + " " + value2 + ")";
            }
        }
        return null;
    }

    /** Find a pin with a given name and return the name of its base pin. */
    String findPinValue(String attrId) {
        // The first matching pin wins; every PIN is expected to have text and a net, since both
        // are read without a check.
        for (Shape shape : shapes) {
            if (shape.type == ShapeType.PIN && shape.getText().equals(attrId)) {
                return shape.net.netName;
            }
        }
        return null;
    }

    /**
     * Checked fresh on each call, so it reflects files written after loading.
     */
    boolean hasWipFile() {
        return new File(LibraryFiles.joinProjectPath(name, "Symbol.wip.sys")).isFile();
    }

}
