/*
 * Builds the confirmation and notice dialogs for huddles. The leave dialog uses the huddle's admin
 * list to decide whether confirming deletes the huddle or only leaves it. It then runs the
 * matching huddle-store call on an IO thread, bound to the caller's lifecycle transformer, and
 * handles the result on the main thread: a toast, a call to subscribeMyHuddles on success, and
 * true or false passed to the optional callback. The deleted dialog is a non-cancelable notice,
 * shown only while the given activity is visible or was the last one and is not finishing or
 * destroyed.
 */
package com.valdedex.gameon.util;

import android.app.AlertDialog;
import android.content.Context;
import android.widget.Toast;

import com.valdedex.gameon.GameOnApplication;
import com.valdedex.gameon.R;
import com.valdedex.gameon.model.ChatHistory;
import com.valdedex.gameon.model.Huddle;
import com.valdedex.gameon.model.User;
import com.valdedex.gameon.ui.activity.ModelActivity;
import com.google.common.base.Preconditions;

import java.util.List;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action0;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

public class Dialogs {

    /**
     * Tag for the debug messages logged when the deleted dialog is skipped.
     */
    private static final String TAG = Dialogs.class.getSimpleName();

    /**
     * Displays a dialog for a user to leave, or delete a given huddle
     *
     * @param context          the view context
     * @param huddle           the huddle to leave
     * @param bindToLifecycle  the transform to bind the call to the activity lifecycle
     * @param from             which activity performed the call
     * @param allowDeleteIfLast flag that determines if the huddle should be deleted if this
     *                         user is the only admin
     * @param onComplete       callback to ack operation is done, may be null
     */
    public static void showHuddleLeaveDialog(Context context, Huddle huddle,
                                             Observable.Transformer<Huddle, ?> bindToLifecycle,
                                             String from, boolean allowDeleteIfLast,
                                             Action1<Boolean> onComplete) {

        Preconditions.checkNotNull(context, "context == null");
        Preconditions.checkNotNull(huddle, "huddle == null");
        Preconditions.checkNotNull(bindToLifecycle, "bindToLifecycle == null");
        Preconditions.checkNotNull(from, "from == null");

        final GameOnApplication app = GameOnApplication.getInstance();
        // The admin list is read once, before the dialog is built, so the delete-or-leave choice
        // is fixed when the dialog opens, not when the user confirms.
        List<User> admins = app.huddles().getHuddleAdmins(huddle.getId());
        // check if user is the only admin and can delete
        final boolean isDelete = allowDeleteIfLast && huddle.isAdminValue() && admins.size() <= 1;

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        // Title and message both follow isDelete, so the wording matches the action the positive
        // button will take.
        int title = isDelete ? R.string.huddle_delete_title : R.string.huddle_leave_title;
        int message = isDelete ? R.string.huddle_delete_msg : R.string.huddle_leave_msg;
        builder.setTitle(title)
                .setMessage(message)
                .setPositiveButton(R.string.yes, (dialog, id) -> {
                    // With no auth token present, the positive button does nothing and onComplete
                    // is not called.
                    if (app.account().getAuthToken().isPresent()) {
                        if (isDelete) {
                            // The chat channel history is deleted before the removal request is
                            // subscribed, so it is gone whether or not the request later fails.
                            ChatHistory.deleteChannel(huddle.getId());
                            // observeOn moves the doOnError and doOnCompleted handlers onto the
                            // main thread, which the toasts and the callback need.
                            app.huddles()
                                    .removeHuddleObs(huddle, from)
                                    .compose(bindToLifecycle)
                                    .subscribeOn(Schedulers.io())
                                    .observeOn(AndroidSchedulers.mainThread())
                                    .doOnError(e -> {
                                        // Inside this branch isDelete is true, so the ternary
                                        // always picks the deleted-failure string.
                                        Toast.makeText(context,
                                                isDelete ? R.string.huddle_deleted_failure : R.string.huddle_removed_failure,
                                                Toast.LENGTH_LONG).show();
                                        if (onComplete != null) onComplete.call(false);
                                    })
                                    .doOnCompleted(() -> {
                                        // The call to subscribeMyHuddles runs only after a
                                        // successful completion, not after an error.
                                        app.huddles().subscribeMyHuddles();
                                        Toast.makeText(context,
                                                isDelete ? R.string.huddle_deleted_success : R.string.huddle_removed_success,
                                                Toast.LENGTH_LONG).show();
                                        if (onComplete != null) onComplete.call(true);
                                    })
                                    .subscribe(DefaultObserver.empty());
                        } else {
                            // The false argument selects leaving rather than joining; no chat
                            // history is touched on this path.
                            app.huddles()
                                    .joinLeaveHuddleObs(huddle, false, from)
                                    .compose(bindToLifecycle)
                                    .subscribeOn(Schedulers.io())
                                    .observeOn(AndroidSchedulers.mainThread())
                                    .doOnError(e -> {
                                        Toast.makeText(context,
                                                R.string.huddle_declined_failure,
                                                Toast.LENGTH_LONG).show();
                                        if (onComplete != null) onComplete.call(false);
                                    })
                                    .doOnCompleted(() -> {
                                        app.huddles().subscribeMyHuddles();
                                        Toast.makeText(context,
                                                R.string.huddle_declined_success,
                                                Toast.LENGTH_LONG).show();
                                        if (onComplete != null) onComplete.call(true);
                                    })
                                    .subscribe(DefaultObserver.empty());
                        }
                    }
                })
                .setNegativeButton(R.string.cancel, (dialog, id) -> {
                    // Cancelling reports false, the same value a failed request reports, so
                    // callers cannot tell the two apart.
                    if (onComplete != null) onComplete.call(false);
                });

        AlertDialog huddleOptDialog = builder.create();
        huddleOptDialog.show();
    }

    public static void showHuddleDeletedDialog(ModelActivity activity, Action0 onAck) {
        GameOnApplication app = GameOnApplication.getInstance();
        // don't show dialog if not visible
        if (app.isActivityVisible(activity) || app.getLastActivity().equals(activity)) {
            // A finishing or destroyed activity can no longer host a dialog window, so it is
            // skipped even when the visibility check passed.
            if (activity.isFinishing() || activity.isDestroyed()) {
                Log.d(TAG, "Activity: " + activity + " no longer visible, skipping ");
                return;
            }
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setMessage(R.string.chat_huddle_deleted);
            builder.setPositiveButton(R.string.okay, (dialog, which) -> {
                if (onAck != null) onAck.call();
            });
            // Because the dialog cannot be cancelled, the OK button is the only way to close it,
            // and onAck runs only from there.
            builder.setCancelable(false);

            AlertDialog dialog = builder.create();
            dialog.show();
        } else {
            Log.d(TAG, "Activity: " + activity + " no longer visible, skipping ");
        }
    }
}
