/*
 * A chainable wrapper around a themed Dialog: title, message, input and button fill an inflated
 * layout and collect buttons, then show() lays the buttons out, sizes the window, hides the system
 * bars and picks the initial focus. Buttons are only placed into the layout inside show(), so
 * every builder call must come before it. Every key, touch and text change calls onInput, which
 * lets the owner see any activity on the dialog.
 */
package top.draronor.signage

import android.app.Activity
import android.app.Dialog
import android.text.Editable
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat

/**
 * The player's styled dialog, driven by keys. Every key and touch event that reaches
 * the dialog, and every change in its text input, is reported through [onInput].
 */
class PlayerDialog internal constructor(
    private val activity: Activity,
    private val onInput: () -> Unit = {},
) {
    private companion object {
        // Below this dialog width (dp), two or more buttons are stacked vertically.
        const val STACK_BELOW_DP = 400
    }

    // onInput runs before the event is handled, so it also fires for the key or tap that clicks a
    // button and dismisses the dialog.
    private val dialog = object : Dialog(activity, R.style.Theme_Player_Dialog) {
        override fun dispatchKeyEvent(event: KeyEvent): Boolean {
            onInput()
            return super.dispatchKeyEvent(event)
        }
        override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
            onInput()
            return super.dispatchTouchEvent(ev)
        }
    }
    // Inflated without a parent, so the layout's root size is ignored; show() supplies the width
    // through setContentView.
    private val view: View = LayoutInflater.from(activity).inflate(R.layout.dialog, null)
    // Kept in the order the buttons were added; focusIndex indexes into this list.
    private val buttons = ArrayList<Button>()
    // -1 means no button asked for focus; if several do, the last one wins.
    private var focusIndex = -1

    // Each setter returns this through apply, so calls chain.
    fun title(text: String) = apply {
        view.findViewById<TextView>(R.id.dialogTitle).text = text
    }

    fun message(text: String) = apply {
        view.findViewById<TextView>(R.id.dialogMessage).text = text
    }

    /** Shows the text input filled with [text] and returns it, so the caller can read it
     *  from a button's onClick. Text changes are reported through [onInput] as well. */
    fun input(text: String): EditText =
        view.findViewById<EditText>(R.id.dialogInput).apply {
            // The text is set before the watcher is attached, so the initial fill does not call
            // onInput.
            setText(text)
            visibility = View.VISIBLE
            addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = onInput()
                override fun afterTextChanged(s: Editable?) = Unit
            })
        }

    // Guarded so that calling it on a dialog never shown, or already closed, does nothing.
    fun dismiss() {
        if (dialog.isShowing) dialog.dismiss()
    }

    /** [focused] takes the initial focus once shown; [danger] uses the danger text colour.
     *  A click dismisses the dialog before running [onClick]. */
    fun button(
        label: String,
        danger: Boolean = false,
        focused: Boolean = false,
        onClick: () -> Unit = {},
    ) = apply {
        // The current size is the index this button will take: the third button added gets 2.
        if (focused) focusIndex = buttons.size
        val button = Button(activity, null, 0, R.style.Widget_Player_Button)
        button.text = label
        button.isFocusableInTouchMode = false   // keys only: no touch-mode focus juggling
        if (danger) button.setTextColor(activity.getColorStateList(R.color.button_text_danger))
        // The dialog is closed first, so onClick runs with it already gone; an EditText returned
        // by input can still be read there.
        button.setOnClickListener {
            dialog.dismiss()
            onClick()
        }
        buttons.add(button)
    }

    /** Lays out the buttons and shows the dialog with the system bars kept hidden. The
     *  width is the dialog_width dimension, clamped to the screen minus its margins. */
    fun show() {
        val m = activity.resources.displayMetrics
        // Example: density 2 on a 720px-wide screen gives a 48px margin, so the width is at most
        // 624px even if dialog_width is larger.
        val marginPx = (24f * m.density).toInt()   // 24dp inset each side
        val dialogW = minOf(
            activity.resources.getDimensionPixelSize(R.dimen.dialog_width),
            m.widthPixels - 2 * marginPx,
        )
        // Too narrow for a row: one button per row. Stacking needs at least two buttons.
        val row = view.findViewById<LinearLayout>(R.id.dialogButtons)
        val gap = activity.resources.getDimensionPixelSize(R.dimen.gap_s)
        // With two buttons at density 2, a 624px dialog is below 800px and stacks.
        val stack = buttons.size > 1 && dialogW < STACK_BELOW_DP * m.density
        row.orientation = if (stack) LinearLayout.VERTICAL else LinearLayout.HORIZONTAL
        // Stacked buttons are added in reverse order, so the last one ends up at the bottom.
        for ((i, b) in (if (stack) buttons.reversed() else buttons).withIndex()) row.addView(
            b, if (stack) LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT,
            ).also { if (i > 0) it.topMargin = gap } else LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT,
            ).also { if (i > 0) it.marginStart = gap },
        )
        // The content gets the same width as the window, dialogW.
        dialog.setContentView(
            view,
            ViewGroup.LayoutParams(dialogW, ViewGroup.LayoutParams.WRAP_CONTENT),
        )
        // Without a window the dialog is just shown, with no flags, bar hiding or initial focus.
        val w = dialog.window ?: return dialog.show()
        // Shown not focusable so that showing it doesn't bring the system bars back;
        // focusability is restored once the bars are hidden.
        w.setFlags(
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
        )
        dialog.show()
        // The window width is applied again after show.
        w.setLayout(dialogW, WindowManager.LayoutParams.WRAP_CONTENT)
        val ctl = WindowInsetsControllerCompat(w, w.decorView)
        ctl.hide(WindowInsetsCompat.Type.systemBars())
        // Bars hidden here come back only briefly after a swipe.
        ctl.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        w.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE)
        // Initial focus: the requested button, else the input when shown, else the last
        // button. Requested after layout.
        val input = view.findViewById<View>(R.id.dialogInput)
        // With no buttons and no visible input the target is null, and no focus is requested.
        val target: View? = when {
            focusIndex >= 0 -> buttons[focusIndex]
            input.visibility != View.VISIBLE -> buttons.lastOrNull()
            else -> input
        }
        view.post { target?.requestFocus() }
    }
}
