/*
 * Builds and applies small vector glyphs for workspace buttons. A WorkspaceIcon draws one glyph,
 * chosen by its kind string, on a 24-unit grid scaled to its bounds. The companion style method
 * restyles a button and attaches a glyph in one of two ways. With no text, the glyph is centred
 * over the button as its foreground; with text, it is placed at the start as a compound drawable.
 */
package ru.synelia.ui

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PixelFormat
import android.graphics.drawable.Drawable
import android.graphics.drawable.RippleDrawable
import android.widget.Button
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin

/**
 * A kind that matches no branch draws nothing. The active flag turns the outline glyphs mint
 * instead of ink.
 */
class WorkspaceIcon(context: Context, private val kind: String, private val active: Boolean = false) : Drawable() {
    /**
     * The intrinsic size is in pixels: 40 dp for the circular play and stop buttons and 24 dp for
     * every other kind.
     */
    private val size = Ui.dp(context, if (kind == "play" || kind == "stop") 40 else 24)
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private var paintAlpha = 255
    /**
     * Translating and scaling lets every shape use fixed coordinates from 0 to 24. For example,
     * with 48×48 bounds each unit becomes 2 px. The paint settings are reset on every call because
     * the play and stop branch switches the paint to fill; a set alpha applies to the whole layer.
     */
    override fun draw(canvas: Canvas) { val n=if(paintAlpha<255)canvas.saveLayerAlpha(null,paintAlpha) else canvas.save(); canvas.translate(bounds.left.toFloat(), bounds.top.toFloat()); canvas.scale(bounds.width()/24f, bounds.height()/24f); paint.style=Paint.Style.STROKE; paint.strokeWidth=1.7f; paint.strokeCap=Paint.Cap.ROUND; paint.strokeJoin=Paint.Join.ROUND; paint.color=if(active)Ui.mint else Ui.ink
        when(kind){"back"->{line(canvas,20f,12f,4f,12f);line(canvas,4f,12f,10f,6f);line(canvas,4f,12f,10f,18f)}
            "minus"->line(canvas,5f,12f,19f,12f); "plus"->{line(canvas,5f,12f,19f,12f);line(canvas,12f,5f,12f,19f)}
            "queue"->listOf(6f,12f,18f).forEach{y->canvas.drawCircle(3f,y,.7f,paint);line(canvas,8f,y,21f,y)}
            "voices"->{canvas.drawCircle(9f,7f,3f,paint);canvas.drawArc(3f,12f,15f,23f,180f,180f,false,paint);canvas.drawArc(13f,4f,21f,14f,-50f,100f,false,paint)}
            "zoom"->{canvas.drawCircle(9f,9f,7f,paint);line(canvas,14f,14f,21f,21f);line(canvas,6f,7f,12f,7f);line(canvas,9f,4f,9f,10f);line(canvas,6f,12f,12f,12f)}
            "log"->{canvas.drawRoundRect(5f,3f,19f,21f,2f,2f,paint);line(canvas,9f,8f,15f,8f);line(canvas,9f,12f,15f,12f);line(canvas,9f,16f,13f,16f)}
            "play","stop"->{paint.style=Paint.Style.FILL;paint.color=Ui.mint;canvas.drawCircle(12f,12f,11f,paint);paint.color=Ui.background
                if(kind=="stop")canvas.drawRoundRect(8f,8f,16f,16f,1f,1f,paint) else {val p=Path();p.moveTo(9.5f,7.5f);p.lineTo(17f,12f);p.lineTo(9.5f,16.5f);p.close();canvas.drawPath(p,paint)}}
            // Gear outline: 48 points, teeth at radius 10 on four of every six steps, gaps at radius 8
            "gear"->{val p=Path();repeat(48){val t=it*PI/24;val r=if((it%6) in 1..4)10f else 8f;val x=12f+(cos(t)*r).toFloat();val y=12f+(sin(t)*r).toFloat();if(it==0)p.moveTo(x,y)else p.lineTo(x,y)};p.close();canvas.drawPath(p,paint);canvas.drawCircle(12f,12f,3.5f,paint)}}
        // Restoring to the saved count removes the translate and scale, so the caller's canvas is
        // left unchanged.
        canvas.restoreToCount(n)
    }
    private fun line(canvas:Canvas,a:Float,b:Float,c:Float,d:Float)=canvas.drawLine(a,b,c,d,paint)
    override fun getIntrinsicWidth()=size; override fun getIntrinsicHeight()=size
    override fun setAlpha(alpha:Int){paintAlpha=alpha;invalidateSelf()}; override fun setColorFilter(colorFilter:ColorFilter?){paint.colorFilter=colorFilter;invalidateSelf()}
    @Deprecated("Deprecated in Java") override fun getOpacity()=PixelFormat.TRANSLUCENT

    companion object {
        /**
         * This is safe to call again on the same button because both branches clear the drawable
         * slot the other branch uses.
         */
        fun style(button: android.widget.Button, icon:String, text:String="", active:Boolean=false) {
            val ctx=button.context
            button.text=text
            button.isAllCaps=false
            button.textSize=14f
            button.minWidth=0
            button.minimumWidth=0
            button.setPadding(
                Ui.dp(ctx,5),
                0,
                Ui.dp(ctx,5),
                0
            )
            button.compoundDrawablePadding=Ui.dp(ctx,8)
            button.setTextColor(Ui.ink)
            // These lines clear the theme's tint, press animation and shadow, so the ripple
            // background set below is the only visible decoration.
            button.backgroundTintList=null
            button.stateListAnimator=null
            button.elevation=0f
            button.background=RippleDrawable(
                ColorStateList.valueOf(0x2270EFBC),
                Ui.background(
                    ctx,
                    if(active)Ui.elevated else Color.TRANSPARENT,
                    12
                ),
                null
            )
            val glyph=WorkspaceIcon(ctx,icon,active)
            if(text.isEmpty()) {
                button.setCompoundDrawablesRelativeWithIntrinsicBounds(null,null,null,null)
                // Icon-only button: draw the glyph centred over the whole button
                button.foreground=object:Drawable(){
                    // The glyph is recentred on every draw, so it follows size changes. For
                    // example, with a 100 px wide button and a 60 px glyph, the glyph spans 20 to
                    // 80.
                    override fun draw(canvas:Canvas){
                        val w=glyph.intrinsicWidth
                        val h=glyph.intrinsicHeight
                        glyph.setBounds(
                            (bounds.width()-w)/2,
                            (bounds.height()-h)/2,
                            (bounds.width()+w)/2,
                            (bounds.height()+h)/2
                        )
                        glyph.draw(canvas)
                    }
                    override fun setAlpha(alpha:Int){glyph.alpha=alpha}
                    override fun setColorFilter(colorFilter:android.graphics.ColorFilter?){glyph.colorFilter=colorFilter}
                    @Deprecated("Deprecated in Java")override fun getOpacity()=PixelFormat.TRANSLUCENT
                }
            } else {
                button.foreground=null
                button.setCompoundDrawablesRelativeWithIntrinsicBounds(glyph,null,null,null)
            }
        }
    }
}
