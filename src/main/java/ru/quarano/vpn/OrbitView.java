/*
 * Draws a circular status emblem centred in the view and sized to its shorter side. The layers are
 * a faint lime glow, three concentric rings with a dashed outer one, and a core disc with a power
 * glyph whose colours swap with TunnelService.active. A small lime dot sits at the upper right,
 * and a partial arc is added while TunnelService.busy is set. One shared Paint serves every layer,
 * so each step resets the style, shader, colour and path effect it relies on. The service flags
 * are read only when a redraw runs.
 */
package ru.quarano.vpn;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.view.View;

final class OrbitView extends View {
    final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    OrbitView(Context context) {
        super(context);
        setContentDescription("Орбиты Link");
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        // Everything is scaled to 86% of the shorter half-side so it fits both axes; a 400×300
        // view gives cx=200, cy=150, halfSide=129.
        float halfSide = Math.min(cx, cy) * .86f;
        int lime = Color.rgb(183, 247, 116);
        paint.setStyle(Paint.Style.FILL);
        // The glow fades from translucent lime at the centre to fully transparent at halfSide, and
        // CLAMP keeps the transparent edge colour beyond it.
        paint.setShader(new RadialGradient(cx, cy, halfSide,
                new int[]{0x35b7f774, 0x00b7f774}, null, Shader.TileMode.CLAMP));
        canvas.drawCircle(cx, cy, halfSide, paint);
        // The shader must be cleared, or it would keep overriding the solid colours set below.
        paint.setShader(null);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(1.5f);
        for (float f : new float[]{1f, .78f, .56f}) {
            paint.setColor(0x40b7f774);
            // Only the outer ring is dashed (2 px on, 9 px off); the effect is removed for the
            // inner rings and again after the loop so later shapes draw solid.
            paint.setPathEffect(f == 1f ? new DashPathEffect(new float[]{2, 9}, 0) : null);
            canvas.drawCircle(cx, cy, halfSide * f, paint);
        }
        paint.setPathEffect(null);
        paint.setStyle(Paint.Style.FILL);
        // When connected the disc is lime with a dark glyph; otherwise it is dark with a lime
        // glyph (see the stroke colour below).
        paint.setColor(TunnelService.active ? lime : Color.rgb(24, 30, 43));
        float radius = halfSide * .56f;
        canvas.drawCircle(cx, cy, radius, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(0x80b7f774);
        paint.setStrokeWidth(2f);
        canvas.drawCircle(cx, cy, radius, paint);
        paint.setColor(TunnelService.active ? Color.rgb(12, 16, 25) : lime);
        paint.setStrokeWidth(5f);
        paint.setStrokeCap(Paint.Cap.ROUND);
        float icon = halfSide * .25f;
        // The arc starts at -50° and sweeps 280°, ending at 230°, so the 80° gap is centred on the
        // top, where the vertical stroke below passes through it.
        canvas.drawArc(cx - icon, cy - icon, cx + icon, cy + icon, -50f, 280f, false, paint);
        canvas.drawLine(cx, cy - halfSide * .34f, cx, cy - halfSide * .04f, paint);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(lime);
        canvas.drawCircle(cx + halfSide * .7f, cy - halfSide * .71f, 5f, paint);
        // The progress arc reuses the lime set just above; it starts at the top (-90°), spans
        // 240°, and lies between the core disc (.56) and the middle ring (.78).
        if (TunnelService.busy) {
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(3f);
            float progressRadius = halfSide * .64f;
            canvas.drawArc(cx - progressRadius, cy - progressRadius, cx + progressRadius,
                    cy + progressRadius, -90f, 240f, false, paint);
        }
    }
}
