/*
 * Shows simple alert dialogs and single-line text-input dialogs, and runs queued dialog steps in
 * order. The two static helpers build an AlertDialog whose title, message and buttons come from
 * resource ids, and wire each button and the cancel event to an optional Runnable. An instance
 * keeps a weak reference to its activity and a first-in, first-out queue of DialogTask items.
 * enqueue adds to the queue, and flush runs tasks until one returns false; clear, flush and
 * enqueue are synchronized on the instance.
 */
package eu.chainfire.lumen.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;

import eu.chainfire.lumen.R;

import java.lang.ref.WeakReference;
import java.util.ArrayDeque;
import java.util.Queue;

public class DialogQueue {
    public interface DialogTask {
        /**
         * Execute a task enqueued with the dialog class
         *
         * @param queue The queue
         * @return If you wish the queue to continue processing with the next item
         */
        public boolean execute(DialogQueue queue);
    }

    /**
     * Does nothing when context is null. Each button is added only when its resource id is above
     * 0, so passing 0 omits it. Cancelling the dialog runs negativeAction, just as the negative
     * button does.
     */
    public static void showAlert(
            Context context,
            int message,
            int negative, final Runnable negativeAction,
            int neutral, final Runnable neutralAction,
            int positive, final Runnable positiveAction
    ) {
        if (context == null) {
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setTitle(R.string.app_name)
                .setMessage(message)
                .setCancelable(true)
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if (negativeAction != null) {
                            negativeAction.run();
                        }
                    }
                });
        if (negative > 0) {
            builder.setNegativeButton(negative, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    if (negativeAction != null) {
                        negativeAction.run();
                    }
                }
            });
        }
        if (neutral > 0) {
            builder.setNeutralButton(neutral, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    if (neutralAction != null) {
                        neutralAction.run();
                    }
                }
            });
        }
        if (positive > 0) {
            builder.setPositiveButton(positive, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    if (positiveAction != null) {
                        positiveAction.run();
                    }
                }
            });
        }
        builder.show();
    }

    /**
     * values is an in/out holder of exactly one string: its element gives the starting text, and
     * it receives the edited text before any callback runs. Any other length returns without
     * showing anything.
     */
    public static void showTextInput(
            Context context,
            final String[] values, int inputType,
            int negative, final Runnable negativeAction,
            int neutral, final Runnable neutralAction,
            int positive, final Runnable positiveAction
    ) {
        if (context == null) {
            return;
        }
        if (values.length != 1) {
            return;
        }

        // The key listener that dismisses the dialog is made before the dialog exists, so it
        // reaches the dialog through this one-element array, which is filled in below.
        final AlertDialog[] dialogHolder = new AlertDialog[] { null };
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        final EditText editText = new EditText(context);
        editText.setInputType(inputType);
        editText.setText(values[0]);
        // Pads 16 dp on every side, converted to pixels; at a density of 2.0 that is 32 px.
        editText.setPadding(
                (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, dm),
                (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, dm),
                (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, dm),
                (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, dm)
        );
        editText.selectAll();
        editText.requestFocus();
        editText.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Enter on key-down dismisses the dialog, stores the text and runs positiveAction,
                // even when positive is 0 and there is no positive button. Returning true consumes
                // the key so the EditText does not also handle it.
                if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER) {
                    if (dialogHolder[0] != null) {
                        dialogHolder[0].dismiss();
                    }
                    values[0] = editText.getText().toString();
                    if (positiveAction != null) {
                        positiveAction.run();
                    }
                    return true;
                }
                return false;
            }
        });
        AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setView(editText)
                .setCancelable(true)
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        values[0] = editText.getText().toString();
                        if (negativeAction != null) {
                            negativeAction.run();
                        }
                    }
                });
        if (negative > 0) {
            builder.setNegativeButton(negative, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    values[0] = editText.getText().toString();
                    if (negativeAction != null) {
                        negativeAction.run();
                    }
                }
            });
        }
        if (neutral > 0) {
            builder.setNeutralButton(neutral, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    values[0] = editText.getText().toString();
                    if (neutralAction != null) {
                        neutralAction.run();
                    }
                }
            });
        }
        if (positive > 0) {
            builder.setPositiveButton(positive, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    values[0] = editText.getText().toString();
                    if (positiveAction != null) {
                        positiveAction.run();
                    }
                }
            });
        }

        dialogHolder[0] = builder.create();
        dialogHolder[0].show();
        // Done after show: clearing these window flags lets the text field take input-method
        // focus, and the soft input mode asks for the keyboard to be visible straight away.
        dialogHolder[0].getWindow().clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        dialogHolder[0].getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
    }

    /**
     * Held weakly so the queue does not keep a finished activity alive; once the activity is gone,
     * get() yields null and showDialog shows nothing.
     */
    protected final WeakReference<Context> contextRef;
    protected final Queue<DialogTask> pending = new ArrayDeque<DialogTask>();

    public DialogQueue(Activity activity) {
        contextRef = new WeakReference<Context>(activity);
    }

    public synchronized void clear() {
        pending.clear();
    }

    public void showDialog(
            int message,
            int negative, final Runnable negativeAction,
            int neutral, final Runnable neutralAction,
            int positive, final Runnable positiveAction
    ) {
        showAlert(contextRef.get(), message, negative, negativeAction, neutral, neutralAction, positive, positiveAction);
    }

    /**
     * Each task leaves the queue before it runs, so a task that returns false is dropped and the
     * tasks after it wait for the next flush. The lock is held for the whole loop, so an enqueue
     * from another thread waits until the loop ends. A task that enqueues on the same thread has
     * its new item picked up by this same loop.
     */
    public synchronized void flush() {
        DialogTask task;

        while ((task = pending.poll()) != null) {
            if (!task.execute(this)) {
                break;
            }
        }
    }

    public synchronized void enqueue(DialogTask task) {
        pending.add(task);
    }

    /**
     * Wraps flush as a Runnable so it can be handed to anything that takes one.
     */
    public final Runnable flushTask = new Runnable() {
        @Override
        public void run() {
            flush();
        }
    };
}
