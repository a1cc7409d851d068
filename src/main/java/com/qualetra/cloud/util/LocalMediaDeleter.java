/*
 * Removes MediaStore items through a step loop built around system confirmation dialogs. A
 * DeleteFlow holds the URI list and progress. Callers repeat advance(); for each REQUEST_CONFIRM
 * step they launch confirmRequest and, after approval, pass confirmBatch to onUserConfirmed, until
 * the step type is FINISHED, FAILED or UNSUPPORTED. On API 29 the constructor already tries each
 * URI once, while on API 30+ nothing is removed until the user approves a batch. deleteUri,
 * buildBatchDeleteRequest and parseUris also work on their own.
 */
package com.qualetra.cloud.util;

import android.app.PendingIntent;
import android.app.RecoverableSecurityException;
import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;

import androidx.activity.result.IntentSenderRequest;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 删除本机 MediaStore 媒体，兼容分区存储与系统删除确认弹窗。
 * <ul>
 *   <li>Android 11+：{@link MediaStore#createDeleteRequest} 批量删除（仅需一次系统确认）</li>
 *   <li>Android 10：对需确认的 URI 逐个 {@link RecoverableSecurityException}</li>
 *   <li>Android 9 及以下：直接 {@link ContentResolver#delete}</li>
 * </ul>
 */
public final class LocalMediaDeleter {

    /**
     * Outcome of one direct delete attempt.
     */
    public enum Result {
        DELETED,
        NEEDS_USER_CONFIRMATION,
        FAILED
    }

    /**
     * UNSUPPORTED comes only from the pre-API-29 route, when some URIs could not be deleted.
     */
    public enum StepType {
        FINISHED,
        REQUEST_CONFIRM,
        FAILED,
        UNSUPPORTED
    }

    /** Android 11+ 单次 createDeleteRequest 的批量上限 */
    public static final int BATCH_DELETE_SIZE = 25;

    private LocalMediaDeleter() {}

    /**
     * 尝试直接删除单个 URI（Android 10 及以下使用）。
     */
    public static Result deleteUri(Context context, Uri uri) {
        // A delete that affects zero rows, such as an item already removed, counts as FAILED. Only
        // SecurityException is caught, and the version check guards the reference to
        // RecoverableSecurityException, which exists only from API 29.
        if (context == null || uri == null) return Result.FAILED;
        ContentResolver cr = context.getContentResolver();
        try {
            int rows = cr.delete(uri, null, null);
            return rows > 0 ? Result.DELETED : Result.FAILED;
        } catch (SecurityException e) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && e instanceof RecoverableSecurityException) {
                return Result.NEEDS_USER_CONFIRMATION;
            }
            return Result.FAILED;
        }
    }

    /**
     * Android 11+：为一批 URI 构建系统删除确认弹窗（一次确认删除整批）。
     * 低于 Android 11 返回 null。
     */
    @Nullable
    public static IntentSenderRequest buildBatchDeleteRequest(Context context, List<Uri> uris) {
        // Null means an empty or null list, an API level below 30, or a failure in
        // createDeleteRequest; advanceAndroidR turns null into a FAILED step.
        if (context == null || uris == null || uris.isEmpty()) return null;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            return null;
        }
        try {
            PendingIntent intent = MediaStore.createDeleteRequest(context.getContentResolver(), uris);
            return new IntentSenderRequest.Builder(intent.getIntentSender()).build();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Android 10 单文件删除确认（未授予所有权时）。
     */
    @Nullable
    private static IntentSenderRequest buildRecoverableDeleteRequest(Context context, Uri uri) {
        if (context == null || uri == null) return null;
        // Returns null when the delete succeeds without a dialog, outside API 29, or when the
        // exception is not recoverable.
        if (Build.VERSION.SDK_INT != Build.VERSION_CODES.Q) {
            return null;
        }
        ContentResolver cr = context.getContentResolver();
        try {
            cr.delete(uri, null, null);
            return null;
        } catch (SecurityException e) {
            if (e instanceof RecoverableSecurityException) {
                RecoverableSecurityException rse = (RecoverableSecurityException) e;
                try {
                    // The dialog comes from the exception's RemoteAction, whose PendingIntent
                    // supplies the IntentSender.
                    return new IntentSenderRequest.Builder(rse.getUserAction().getActionIntent().getIntentSender())
                            .build();
                } catch (Exception ignored) {
                    return null;
                }
            }
            return null;
        }
    }

    /**
     * Copies into a new list without nulls, so later changes to the caller's list do not affect
     * the flow; duplicates are kept.
     */
    private static List<Uri> normalizeUris(List<Uri> uris) {
        List<Uri> out = new ArrayList<>();
        if (uris == null) return out;
        for (Uri uri : uris) {
            if (uri != null) out.add(uri);
        }
        return out;
    }

    /**
     * Null and empty strings are skipped. Uri.parse does not validate, so a malformed string fails
     * only when it is deleted.
     */
    public static List<Uri> parseUris(List<String> uriStrings) {
        List<Uri> out = new ArrayList<>();
        if (uriStrings == null) return out;
        for (String str : uriStrings) {
            if (str == null || str.isEmpty()) continue;
            out.add(Uri.parse(str));
        }
        return out;
    }

    /**
     * 有状态删除流程，按当前 API 自动选择策略并分步产出系统确认弹窗。
     * <p>
     * UI 层循环调用 {@link #advance()}，收到 REQUEST_CONFIRM 时启动系统确认并回调
     * {@link #onUserConfirmed(List)}。
     */
    public static final class DeleteFlow {

        /**
         * Application context, so the flow keeps no reference to the caller's activity.
         */
        private final Context appContext;
        private final List<Uri> allUris;
        /**
         * Every Step receives this same list rather than a copy, so a Step's deletedUris keeps
         * growing as the flow advances.
         */
        private final List<Uri> deleted = new ArrayList<>();
        /** Android 10：待确认的 URI 列表 */
        private final List<Uri> qPendingConfirm = new ArrayList<>();
        /** Android 10：当前正在确认的索引 */
        private int qConfirmIndex;
        /** Android 11：下一批起始偏移 */
        private int nextBatchStart;

        public DeleteFlow(Context context, List<Uri> uris) {
            this.appContext = context.getApplicationContext();
            this.allUris = normalizeUris(uris);
            // On API 29, building the flow already deletes what it can. URIs whose first attempt
            // returns FAILED are put in neither list, so the flow can finish with fewer deletions
            // than getTotalPlanned().
            if (Build.VERSION.SDK_INT == Build.VERSION_CODES.Q) {
                initAndroidQ();
            }
        }

        private void initAndroidQ() {
            for (Uri uri : allUris) {
                Result r = deleteUri(appContext, uri);
                if (r == Result.DELETED) {
                    deleted.add(uri);
                } else if (r == Result.NEEDS_USER_CONFIRMATION) {
                    qPendingConfirm.add(uri);
                }
            }
        }

        /**
         * 推进删除流程，返回下一步动作。
         */
        public Step advance() {
            // An empty URI list finishes at once on every API level.
            if (allUris.isEmpty()) {
                return Step.finished(deleted);
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                return advanceAndroidR();
            }
            if (Build.VERSION.SDK_INT == Build.VERSION_CODES.Q) {
                return advanceAndroidQ();
            }
            return advanceLegacy();
        }

        /**
         * 用户在系统确认弹窗中点击「允许」后调用，将 pending 项标记为已删除。
         * On Android 10 that dialog only grants write access, so the item is deleted here and
         * recorded only if that delete goes through.
         *
         * @param confirmedUris 本次确认弹窗覆盖的 URI（与 {@link Step#confirmBatch} 一致）
         */
        public void onUserConfirmed(List<Uri> confirmedUris) {
            if (confirmedUris.isEmpty()) return;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                // On API 30+ the whole batch is recorded without checking, and the offset moves by
                // its size. Passing a list other than the step's confirmBatch therefore shifts the
                // next batch.
                deleted.addAll(confirmedUris);
                nextBatchStart += confirmedUris.size();
            } else if (Build.VERSION.SDK_INT == Build.VERSION_CODES.Q) {
                for (Uri uri : confirmedUris) {
                    if (deleteUri(appContext, uri) == Result.DELETED) deleted.add(uri);
                }
                // 当前 pending 项已处理完毕
                qConfirmIndex++;
            }
        }

        public List<Uri> getDeletedUris() {
            // Read-only view backed by the live list, so it reflects later deletions.
            return Collections.unmodifiableList(deleted);
        }

        public int getTotalPlanned() {
            return allUris.size();
        }

        public int getDeletedCount() {
            return deleted.size();
        }

        private Step advanceAndroidR() {
            if (nextBatchStart >= allUris.size()) {
                return Step.finished(deleted);
            }
            // With 60 URIs, successive batches cover 0–24, 25–49 and 50–59.
            int end = Math.min(nextBatchStart + BATCH_DELETE_SIZE, allUris.size());
            List<Uri> batch = new ArrayList<>(allUris.subList(nextBatchStart, end));
            IntentSenderRequest request = buildBatchDeleteRequest(appContext, batch);
            // nextBatchStart is left unchanged, so calling advance() again retries the same batch.
            if (request == null) {
                return Step.failed(deleted);
            }
            return Step.requestConfirm(request, batch, deleted);
        }

        private Step advanceAndroidQ() {
            // Each pending URI either yields a dialog or gets a direct delete. The first failure
            // returns FAILED without moving the index, so the next advance() starts at that URI
            // again.
            while (qConfirmIndex < qPendingConfirm.size()) {
                Uri uri = qPendingConfirm.get(qConfirmIndex);
                IntentSenderRequest request = buildRecoverableDeleteRequest(appContext, uri);
                if (request != null) {
                    return Step.requestConfirm(request, List.of(uri), deleted);
                }
                if (deleteUri(appContext, uri) == Result.DELETED) {
                    deleted.add(uri);
                    qConfirmIndex++;
                } else {
                    return Step.failed(deleted);
                }
            }
            return Step.finished(deleted);
        }

        private Step advanceLegacy() {
            for (Uri uri : allUris) {
                // The contains check skips URIs already removed, so each call retries only the
                // rest; if any remain, the step is UNSUPPORTED.
                if (!deleted.contains(uri) && deleteUri(appContext, uri) == Result.DELETED) {
                    deleted.add(uri);
                }
            }
            if (deleted.size() == allUris.size()) {
                return Step.finished(deleted);
            }
            return Step.unsupported(deleted);
        }
    }

    /**
     * Immutable outcome of one advance(). confirmBatch is empty for every type except
     * REQUEST_CONFIRM, and deletedUris is the flow's live list.
     */
    public static final class Step {
        public final StepType type;
        @Nullable
        public final IntentSenderRequest confirmRequest;
        /** 本步骤弹窗覆盖的 URI（用户点允许后应全部视为已删除） */
        public final List<Uri> confirmBatch;
        /** 当前已成功删除的 URI */
        public final List<Uri> deletedUris;

        private Step(StepType type,
                     @Nullable IntentSenderRequest confirmRequest,
                     List<Uri> confirmBatch,
                     List<Uri> deletedUris) {
            this.type = type;
            this.confirmRequest = confirmRequest;
            this.confirmBatch = confirmBatch;
            this.deletedUris = deletedUris;
        }

        static Step finished(List<Uri> deletedUris) {
            return new Step(StepType.FINISHED, null, Collections.emptyList(), deletedUris);
        }

        static Step requestConfirm(IntentSenderRequest request, List<Uri> batch, List<Uri> deletedUris) {
            return new Step(StepType.REQUEST_CONFIRM, request, batch, deletedUris);
        }

        static Step failed(List<Uri> deletedUris) {
            return new Step(StepType.FAILED, null, Collections.emptyList(), deletedUris);
        }

        static Step unsupported(List<Uri> deletedUris) {
            return new Step(StepType.UNSUPPORTED, null, Collections.emptyList(), deletedUris);
        }
    }
}
