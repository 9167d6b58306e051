/*
 * The order card over other apps: OrderPinArm decides when it shows (armed and in the background)
 * and when it hides; the card is built from OrderPinPolicy's Attach and OrderPinLayout's sizes,
 * runs and colours, and added as an application overlay window. Its close control dismisses it
 * until the app's next return to the foreground; a tap on the card opens the app.
 */
package com.selmerex.app

import android.content.Context
import android.content.Intent
import android.graphics.PixelFormat
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.provider.Settings
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

object OrderPinOverlay {
    val state = OrderPinArm()
    private var card: View? = null

    fun canDraw(ctx: Context): Boolean = Settings.canDrawOverlays(ctx)

    fun killFlag(ctx: Context): Boolean = OrderPinPolicy.killFlagFrom(UpdateChecker.cachedManifest(ctx))

    fun arm(ctx: Context, payload: String) = act(ctx, state.arm(payload))
    fun disarm(ctx: Context) = act(ctx, state.disarm())
    fun onForeground(ctx: Context) = act(ctx, state.onForeground())
    fun onBackground(ctx: Context) = act(ctx, state.onBackground())

    private fun act(ctx: Context, a: OrderPinArm.Act) {
        when (a) {
            OrderPinArm.Act.SHOW -> show(ctx.applicationContext)
            OrderPinArm.Act.HIDE -> hide(ctx.applicationContext)
            OrderPinArm.Act.NONE -> Unit
        }
    }

    private fun show(ctx: Context) {
        hide(ctx)
        val d = OrderPinPolicy.decide(OrderPinPolicy.parse(state.payload), canDraw(ctx), killFlag(ctx),
            System.currentTimeMillis()) as? OrderPinPolicy.Decision.Attach ?: return
        val dm = ctx.resources.displayMetrics
        val dp = dm.density
        val wDp = dm.widthPixels / dp
        val bodyMax = (OrderPinLayout.bodyMaxHDp(wDp, dm.heightPixels / dp) * dp).toInt()
        fun text(s: String, color: Int, size: Float) = TextView(ctx).apply {
            text = s; setTextColor(color); textSize = size
        }

        val root = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            val p = (OrderPinLayout.MARGIN_DP * dp).toInt()
            setPadding(p, p / 2, p, p)
            background = GradientDrawable().apply {
                setColor(OrderPinLayout.SURFACE); cornerRadius = 12 * dp
                setStroke(dp.toInt().coerceAtLeast(1), OrderPinLayout.STROKE)
            }
            setOnClickListener {
                ctx.startActivity(Intent(ctx, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            }
        }
        val top = LinearLayout(ctx).apply { gravity = Gravity.CENTER_VERTICAL }
        top.addView(text("주문표 ${d.tradeDate}", OrderPinLayout.INK_1, 15f).apply { typeface = Typeface.DEFAULT_BOLD },
            LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
        top.addView(text("✕", OrderPinLayout.INK_2, 18f).apply {
            gravity = Gravity.CENTER
            minWidth = (OrderPinLayout.TOUCH_MIN_DP * dp).toInt(); minHeight = minWidth
            setOnClickListener { state.onDismiss(); hide(ctx) }
        })
        root.addView(top)
        if (d.stale) root.addView(text("지난 주문표예요. 앱에서 새 주문표를 확인해 주세요", OrderPinLayout.INK_2, 13f))

        val list = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL }
        for (g in d.groups) {
            list.addView(text(g.name, OrderPinLayout.INK_1, 14f).apply { typeface = Typeface.DEFAULT_BOLD })
            if (g.head.isNotEmpty()) list.addView(text(g.head, OrderPinLayout.INK_2, 12f))
            for (run in OrderPinLayout.runsOf(g.rows)) {
                list.addView(text(run.kind + "  " + run.chips.joinToString("   "), OrderPinLayout.sideColor(run.kind), 14f))
            }
        }
        root.addView(object : ScrollView(ctx) {
            override fun onMeasure(w: Int, h: Int) =
                super.onMeasure(w, MeasureSpec.makeMeasureSpec(bodyMax, MeasureSpec.AT_MOST))
        }.apply { addView(list) })

        val lp = WindowManager.LayoutParams(
            (OrderPinLayout.cardWidthDp(wDp) * dp).toInt(), WindowManager.LayoutParams.WRAP_CONTENT,
            WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT
        ).apply {
            gravity = Gravity.TOP or Gravity.CENTER_HORIZONTAL
            y = (OrderPinLayout.MARGIN_DP * dp).toInt()
        }
        ctx.getSystemService(WindowManager::class.java)!!.addView(root, lp)
        card = root
    }

    private fun hide(ctx: Context) {
        val v = card ?: return
        card = null
        try { ctx.getSystemService(WindowManager::class.java)!!.removeView(v) } catch (_: Exception) {}
    }
}
