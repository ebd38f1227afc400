/*
 * Paints a color node as a filled or outlined rectangle, as a rounded rectangle, or as a blurred
 * shadow. The constructor works out the drawing rect once and, for shadow nodes, a translucent
 * shadow color and eight gradients. drawOnCanvas picks the color on each frame, from a plug-in
 * override or the focus state, then draws the shape or the blur.
 */
package com.cybetec.ui.container.draw;

import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.os.Build;

import com.cybetec.calc.node.ui.UINodeColor;
import com.cybetec.ui.container.UIContainerView;

public class DrawColor extends DrawObjectBase<UINodeColor> {

    private Paint paint = new Paint();
    private RectF rect;
    //вспомогательные переменные для тени
    private int shadowSize; //радиус тени
    private Shader[] gradients;
    private RectF shadowCorner;
    private int shadowColor; //цвет тени

    private Shader circleGradient;

    public DrawColor(UIContainerView parent, UINodeColor node) {
        super(parent, node);
        paint.setFlags(Paint.ANTI_ALIAS_FLAG);
        // A width other than -1 means outline mode, and the rect is inset by half the stroke so
        // the stroke stays inside node.rect. For example, width 4 on left 10 draws the stroke
        // centered at 12, covering 10 to 14.
        if(node.width != -1){
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(node.width);
            float horStartOffset = node.width / 2.0f;
            float horEndOffset = node.width / 2.0f;
            float verStartOffset = node.width / 2.0f;
            float verEndOffset = node.width / 2.0f;
            rect = new RectF(node.rect.left + horStartOffset, node.rect.top + verStartOffset,
                    node.rect.right - horEndOffset, node.rect.bottom - verEndOffset);
        }else {
            rect = new RectF(node.rect);
        }
        if(node.isShadow){
            // Integer division, so roundCorners 9 gives a shadow size of 4.
            shadowSize = node.roundCorners/2;
            final float shadowAlpha = 2f/3f;

            // Keeps the node's RGB but scales its alpha by two thirds, so a fully opaque 255
            // becomes 170.
            shadowColor = Color.argb(
                    (int)(Color.alpha(node.color)*shadowAlpha),
                    Color.red(node.color),
                    Color.green(node.color),
                    Color.blue(node.color));
            shadowCorner = new RectF();
            // Entries 0 to 3 fade outward from the right, bottom, left and top edges. Entries 4 to
            // 7 fade radially from the top-left, top-right, bottom-left and bottom-right corners.
            // Each goes from shadowColor to transparent 0 over shadowSize.
            gradients = new Shader[8];
            gradients[0] = new LinearGradient(rect.right, rect.top, rect.right + shadowSize, rect.top, shadowColor, 0, Shader.TileMode.CLAMP);
            gradients[1] = new LinearGradient(rect.left, rect.bottom, rect.left, rect.bottom + shadowSize, shadowColor, 0, Shader.TileMode.CLAMP);
            gradients[2] = new LinearGradient(rect.left, rect.top, rect.left - shadowSize, rect.top, shadowColor, 0, Shader.TileMode.CLAMP);
            gradients[3] = new LinearGradient(rect.left, rect.top, rect.left, rect.top - shadowSize, shadowColor, 0, Shader.TileMode.CLAMP);
            gradients[4] = new RadialGradient(rect.left, rect.top, shadowSize, shadowColor, 0, Shader.TileMode.CLAMP);
            gradients[5] = new RadialGradient(rect.right, rect.top, shadowSize, shadowColor, 0, Shader.TileMode.CLAMP);
            gradients[6] = new RadialGradient(rect.left, rect.bottom, shadowSize, shadowColor, 0, Shader.TileMode.CLAMP);
            gradients[7] = new RadialGradient(rect.right, rect.bottom, shadowSize, shadowColor, 0, Shader.TileMode.CLAMP);
        }
    }

    @Override
    public void drawOnCanvas(Canvas canvas) {
        if(!needDraw) return;
        int color = getColor();
        paint.setColor(color);
        // A shadow node never draws its body. On SDK 24 and lower nothing is drawn for it at all.
        if(node.isShadow){
            // renderBlur replaces the color set just above with shadowColor.
            if(Build.VERSION.SDK_INT>24) {
                renderBlur(canvas);
            }
        }
        else {
            if(node.roundCorners>0)
                canvas.drawRoundRect(rect, node.roundCorners, node.roundCorners, paint);
            else
                canvas.drawRect(rect, paint);
        }
    }

    private void renderRectShadow(Canvas canvas) {

        //draw rect shadow
        paint.setShader(gradients[0]);
        // Each edge strip is as long as the rect side and shadowSize thick, painted with the
        // matching linear fade.
        canvas.drawRect(rect.right, rect.top, rect.right + shadowSize, rect.bottom, paint);
        paint.setShader(gradients[1]);
        canvas.drawRect(rect.left, rect.bottom, rect.right, rect.bottom + shadowSize, paint);
        paint.setShader(gradients[2]);
        canvas.drawRect(rect.left - shadowSize, rect.top, rect.left, rect.bottom, paint);
        paint.setShader(gradients[3]);
        canvas.drawRect(rect.left, rect.top - shadowSize, rect.right, rect.top, paint);

        //draw corner shadow
        paint.setShader(gradients[4]);
        shadowCorner.set(rect.left - shadowSize, rect.top - shadowSize, rect.left + shadowSize, rect.top + shadowSize);
        // Each corner is a 90 degree pie wedge centered on the rect corner, with radius
        // shadowSize. Its start angle points away from the rect, for example 180 to 270 for the
        // top-left corner.
        canvas.drawArc(shadowCorner, 180, 90, true, paint);
        paint.setShader(gradients[5]);
        shadowCorner.set(rect.right - shadowSize, rect.top - shadowSize, rect.right + shadowSize, rect.top + shadowSize);
        canvas.drawArc(shadowCorner, 270, 90, true, paint);
        paint.setShader(gradients[6]);
        shadowCorner.set(rect.left - shadowSize, rect.bottom - shadowSize, rect.left + shadowSize, rect.bottom + shadowSize);
        canvas.drawArc(shadowCorner, 90, 90, true, paint);
        paint.setShader(gradients[7]);
        shadowCorner.set(rect.right - shadowSize, rect.bottom - shadowSize, rect.right + shadowSize, rect.bottom + shadowSize);
        canvas.drawArc(shadowCorner, 0, 90, true, paint);
    }

    private void renderBlur(Canvas canvas){
        paint.setColor(shadowColor);
        // The blur radius reuses roundCorners. The mask filter stays set on the shared paint after
        // this call.
        paint.setMaskFilter(new BlurMaskFilter(node.roundCorners, BlurMaskFilter.Blur.NORMAL));
        // A square rect is drawn as a circle with radius half its width. Any other shape is drawn
        // as a rectangle. Both are shifted by the node's shadow offsets.
        if(rect.width()==rect.height()){
            canvas.drawCircle(rect.left+rect.width()/2f+node.shadowOffsetX,rect.top+rect.height()/2f+node.shadowOffsetY,rect.width()/2f,paint);
        }else
            canvas.drawRect(rect.left+node.shadowOffsetX,rect.top+node.shadowOffsetY,rect.right+node.shadowOffsetX,rect.bottom+node.shadowOffsetY, paint);
    }

    private int getColor(){
        // Integer.MAX_VALUE from the plug-in means it gives no override, so the code falls through
        // to the node's own colors.
        if(node.plugIn!=null){
            int color = node.plugIn.getBackgroundColor(node.articleId);
            if(color!=Integer.MAX_VALUE) return color;
        }
        //распределитель цвета для фокуса
        return node.currentFocus?node.focusColor:node.color;
    }

}
