package com.synolia.imprix;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;

/**
 * Each layer draws one image resource, chosen by its variant and param.picture, centred on
 * param.position and tinted from the project palette.
 */
final class PhotoLayer {
    final Project project;

    Project.Param param = null;

    private Bitmap bitmap = null, scaledBitmap = null;

    private LightingColorFilter colorFilter = null;

    private Paint paint = null;

    private int[][] pixelOffsets = null;

    int variant = 0;

    Rect bounds = null;

    private Rect baseBounds = null;

    protected float offsetX = 0.0f, offsetY = 0.0f;

    public PointF anchor = null;

    public PhotoLayer(Project project, int variant, Project.Param param) {
        this.project = project;
        this.param = param;
        this.variant = variant;

        // Variants outside 0 to 4 leave pixelOffsets null, so the origin is never adjusted for
        // them.
        switch (this.variant) {
        case 0:
            pixelOffsets = project.uOffsets;
            break;

        case 1:
            pixelOffsets = project.bOffsets;
            break;

        case 2:
            pixelOffsets = project.gOffsets;
            break;

        case 3:
            pixelOffsets = project.vOffsets;
            break;

        case 4:
            pixelOffsets = project.hOffsets;
            break;
        }
        paint = new Paint();
        paint.setDither(true);
        paint.setAntiAlias(true);

        updateColorFilter();

        loadImage(param.picture, true);
    }

    private void loadImage(int picture, boolean forward) {
        int resId = 0;

        // drawable name prefix depends on the variant
        char c = 'h';
        if (this.variant == 0) {
            c = 'u';
        } else if (1 == this.variant) {
            c = 'b';
        } else if (2 == this.variant) {
            c = 'g';
        } else if (3 == this.variant) {
            c = 'v';
        }
        resId = project.getResources().getIdentifier("com.synolia.imprix.lite:drawable/" + c + String.valueOf(picture), null, null);

        // Only when stepping backward does the picture number walk down to the nearest existing
        // resource; stepping forward onto a gap drops to picture 0 with no bitmap.
        if (picture > 0 && !forward) {
            // now we're trending down (or cycling back around..)
            while (0 == resId && picture > 0) {
                picture--;
                resId = project.getResources().getIdentifier("com.synolia.imprix.lite:drawable/" + c + String.valueOf(picture), null, null);
            }
            // new picture!
            this.param.picture = picture;
        }
        if (0 == resId) {
            // fall back to the first image
            this.param.picture = 0;
        }

        // this is the offset in terms original size bitmap (for pixel value of offset)
        if (null != this.param.position) {
            // un-offset position first
            this.param.position.offset(-this.param.origin.x, -this.param.origin.y);

            if (null != this.pixelOffsets) {
                // Indexes past the end of the table leave the origin unchanged.
                if (this.pixelOffsets.length > this.param.picture) {
                    this.param.origin.x = this.param.scale * this.pixelOffsets[this.param.picture][0];
                    this.param.origin.y = this.param.scale * this.pixelOffsets[this.param.picture][1];
                }
            }
            // offset position
            this.param.position.offset(this.param.origin.x, this.param.origin.y);
        }

        if (0 != resId) {
            setBitmap(BitmapFactory.decodeResource(this.project.context.getResources(), resId));
        } else {
            setBitmap(null); // must've hit the last, or none
        }
    }

    private void setBitmap(Bitmap bmp) {
        // Both the old source and its transformed copy are recycled before being replaced.
        recycleBitmaps();

        this.bitmap = bmp;
        if (null != this.bitmap) {
            if (null == param.position) {
                param.position = new PointF(Graphics.viewWidth / 2, Graphics.viewHeight / 2);
            }
            // The top-left corner of the unscaled bitmap, centred on position.
            offsetX = (int) (param.position.x - this.bitmap.getWidth() / 2);
            offsetY = (int) (param.position.y - this.bitmap.getHeight() / 2);

            anchor = new PointF();
            anchor.set(param.position);

            baseBounds = new Rect((int) offsetX, (int) offsetY, (int) offsetX + this.bitmap.getWidth(), (int) offsetY + this.bitmap.getHeight());
            bounds = new Rect();
            bounds.set(baseBounds);

            updateScaledBitmap();
        }
    }

    // rotates the layer by the given degrees and rebuilds the transformed bitmap
    final void rotateBy(int degrees) {
        param.rotation += degrees;
        updateScaledBitmap();
    }

    private void updateColorFilter() {
        // multiply by a grey and add the palette color to tint the bitmap
        int multiply = Color.rgb(110, 110, 110);
        // Each channel is multiplied by 110/255 and the palette colour is added, clamped at 255.
        // Palette needs an entry for every style, 0 to 46.
        colorFilter = new LightingColorFilter(multiply, this.project.palette[param.style]);

        this.paint.setColorFilter(colorFilter);
    }

    final void recycleBitmaps() {
        // recycle old resources first
        if (this.bitmap != null) {
            this.bitmap.recycle();
        }
        this.bitmap = null;

        if (this.scaledBitmap != null) {
            this.scaledBitmap.recycle();
        }
        this.scaledBitmap = null;
    }

    // rebuild the mirrored, scaled and rotated bitmap and its bounds
    final void updateScaledBitmap() {
        if (this.bitmap != null) {

            Matrix m = new Matrix();
            m.reset();

            // The mirror is applied first, so it flips the image's own x axis before scaling and
            // rotating.
            if (param.mirror != 0) {
                Matrix mirror = new Matrix();
                mirror.setValues(new float[] { -1, 0, 0, 0, 1, 0, 0, 0, 1 });
                m.postConcat(mirror);
            }

            m.postScale(param.scale, param.scale);
            m.postRotate((float) param.rotation);

            // The result is sized to the rotated bounding box. Example: 100x50 at scale 1 rotated
            // 90 becomes 50x100.
            this.scaledBitmap = Bitmap.createBitmap(this.bitmap, 0, 0, this.bitmap.getWidth(), this.bitmap.getHeight(), m, true);

            int sWidth= this.scaledBitmap.getWidth(), sHeight=this.scaledBitmap.getHeight();

            // Bounds are rebuilt around position, so the centre stays put while the size changes.
            bounds.top = (int) param.position.y - sHeight/2;
            bounds.left = (int) param.position.x - sWidth/2;
            bounds.bottom = sHeight + bounds.top;
            bounds.right =sWidth + bounds.left;
        }
    }

    // ====================

    public final void toggleFlip() {
        // toggle mirror
        param.mirror = (param.mirror == 0 ? 1 : 0);
        updateScaledBitmap();
    }

    public final void moveBy(float x, float y) {
        // Moves are relative to the last anchor, which only exists once a bitmap has loaded.
        int dx = (int) (x - anchor.x);
        int dy = (int) (y - anchor.y);
        offsetX += dx;
        offsetY += dy;
        anchor.x += dx;
        anchor.y += dy;

        // Only whole pixels move, for example 2.7 moves 2; the anchor keeps the rest, so slow
        // moves add up.
        bounds.offset(dx, dy);

        param.position.offset(dx, dy);
    }

    public final void draw(Canvas canvas) {
        if (null != this.scaledBitmap) {
            canvas.drawBitmap(this.scaledBitmap, bounds.left, bounds.top, this.paint);
        }
    }

    public final void adjustBrightness(boolean whiter) {
        if (whiter) {
            param.style++;
        } else {
            param.style--;
        }

        // Style is kept within 0 to 46 because it indexes the palette.
        if (param.style < 0)
            param.style = 0;
        else if (param.style > 46)
            param.style = 46;

        updateColorFilter();
    }

    public final void cycleImage(boolean forward) {
        if (forward) {
            param.picture++;
            // picture wraps within 0 to lastPicture inclusive.
            if (param.picture > this.project.lastPicture) {
                param.picture = 0; // reset to beginning!
            }
        } else {
            param.picture--;
            if (param.picture < 0) {
                param.picture = this.project.lastPicture; // cycle back around to the final
            }
        }

        loadImage(param.picture, forward);
    }

    public final void adjustScale(boolean grow) {
        if (grow) {
            param.grow();
        } else {
            param.shrink();
        }

        // The floor keeps the transformed bitmap from collapsing to zero size.
        if (param.scale < 0.05f) {
            param.scale = 0.05f;
        }

        updateScaledBitmap();
    }
}
