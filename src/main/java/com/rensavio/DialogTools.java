/*
 * Builds and shows themed AlertDialogs for errors and messages tied to an AppCompatActivity. Each
 * builder method uses the VPNApplicationProgressDialog style, then calls setLifecycleObserver so
 * the dialog is dismissed when the activity is destroyed. It shows the dialog only if the activity
 * is not finishing. The observer is removed again when the dialog is dismissed, so the lifecycle
 * does not keep the dialog referenced.
 */
package com.rensavio;

import android.app.Dialog;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.GenericLifecycleObserver;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.LifecycleOwner;

public class DialogTools {
    /**
     * The OK button only dismisses the dialog, and no caller callback is involved.
     */
    public static void showError(AppCompatActivity activity, String message, boolean cancelable) {
        AlertDialog dialog = new AlertDialog.Builder(activity, R.style.VPNApplicationProgressDialog)
                .setCancelable(cancelable)
                .setTitle("Error")
                .setMessage(message)
                .setPositiveButton("OK", (dialogInterface, i) -> dialogInterface.dismiss())
                .create();
        setLifecycleObserver(dialog, activity);
        // A finishing activity's window may already be going away, so the dialog is built but
        // never shown in that case.
        if (!activity.isFinishing()) {
            dialog.show();
        }
    }

    /**
     * Variant with both a positive and a negative button, each with its own caller-supplied
     * listener.
     */
    public static void showError(AppCompatActivity activity, String message, String positiveButton, DialogInterface.OnClickListener onClickPositive, String negativeButton, DialogInterface.OnClickListener onClickNegative, boolean cancelable) {
        AlertDialog dialog = new AlertDialog.Builder(activity, R.style.VPNApplicationProgressDialog)
                .setCancelable(cancelable)
                .setTitle("Error")
                .setMessage(message)
                .setPositiveButton(positiveButton, onClickPositive)
                .setNegativeButton(negativeButton, onClickNegative)
                .create();
        setLifecycleObserver(dialog, activity);
        if (!activity.isFinishing()) {
            dialog.show();
        }
    }

    public static void showError(AppCompatActivity activity, String message, String positiveButton, DialogInterface.OnClickListener onClickPositive, boolean cancelable) {
        AlertDialog dialog = new AlertDialog.Builder(activity, R.style.VPNApplicationProgressDialog)
                .setCancelable(cancelable)
                .setTitle("Error")
                .setMessage(message)
                .setPositiveButton(positiveButton, onClickPositive)
                .create();
        setLifecycleObserver(dialog, activity);
        if (!activity.isFinishing()) {
            dialog.show();
        }
    }

    /**
     * Same as the single-button error dialog, but with a caller-chosen title instead of "Error".
     */
    public static void showMessage(AppCompatActivity activity, String message, String title, String positiveButton, DialogInterface.OnClickListener onClickPositive, boolean cancelable) {
        AlertDialog dialog = new AlertDialog.Builder(activity, R.style.VPNApplicationProgressDialog)
                .setCancelable(cancelable)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(positiveButton, onClickPositive)
                .create();
        setLifecycleObserver(dialog, activity);
        if (!activity.isFinishing()) {
            dialog.show();
        }
    }

    /**
     * Takes the title before the message, unlike showMessage, and swaps them when forwarding.
     * Callers must pass arguments in this method's own order.
     */
    public static void showError(AppCompatActivity activity, String title, String message, String positiveButton, DialogInterface.OnClickListener onClickPositive, boolean cancelable) {
        showMessage(activity, message, title, positiveButton, onClickPositive, cancelable);
    }

    /**
     * Never calls setCancelable, so the builder's default (cancelable) applies.
     */
    public static void showMessage(AppCompatActivity activity, String message, String title, String positiveButton, DialogInterface.OnClickListener onClickPositive, String negativeButton, DialogInterface.OnClickListener onClickNegative) {
        AlertDialog dialog = new AlertDialog.Builder(activity, R.style.VPNApplicationProgressDialog)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(positiveButton, onClickPositive)
                .setNegativeButton(negativeButton, onClickNegative)
                .create();
        setLifecycleObserver(dialog, activity);
        if (!activity.isFinishing()) {
            dialog.show();
        }
    }

    /**
     * Registers an observer that dismisses the dialog on ON_DESTROY, so a showing dialog is not
     * left attached to a destroyed activity. It also installs a dismiss listener that unregisters
     * that observer. This dismiss listener replaces any earlier one on the dialog.
     */
    private static void setLifecycleObserver(Dialog dialog, LifecycleOwner lifecycleOwner) {
        // The cast lets the lambda act as a GenericLifecycleObserver, whose single callback
        // receives every lifecycle event.
        LifecycleObserver lifecycleEventObserver = (GenericLifecycleObserver) (lifecycleOwner1, event) -> {
            if (event == Lifecycle.Event.ON_DESTROY) {
                if (dialog.isShowing())
                    dialog.dismiss();
            }
        };
        lifecycleOwner.getLifecycle().addObserver(lifecycleEventObserver);
        dialog.setOnDismissListener(dialogInterface -> lifecycleOwner.getLifecycle().removeObserver(lifecycleEventObserver));

    }
}
