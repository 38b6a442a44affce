/*
 * Stand-in for ML Kit's RemoteModelManager (not served by a public registry). It keeps the set of
 * downloaded translation models of this process; a download adds the model, a delete removes it.
 */
package com.google.mlkit.common.model;

import com.google.android.gms.tasks.Task;
import com.google.mlkit.nl.translate.TranslateRemoteModel;

import java.util.LinkedHashSet;
import java.util.Set;

public class RemoteModelManager {
    private static final RemoteModelManager INSTANCE = new RemoteModelManager();
    private final Set<String> downloaded = new LinkedHashSet<>();

    public static RemoteModelManager getInstance() { return INSTANCE; }

    @SuppressWarnings("unchecked")
    public <T> Task<Set<T>> getDownloadedModels(Class<T> type) {
        return Task.call(() -> {
            Set<T> models = new LinkedHashSet<>();
            synchronized (downloaded) {
                if (type == TranslateRemoteModel.class)
                    for (String code : downloaded) models.add((T) new TranslateRemoteModel.Builder(code).build());
            }
            return models;
        });
    }

    public Task<Void> download(TranslateRemoteModel model, DownloadConditions conditions) {
        return Task.call(() -> { synchronized (downloaded) { downloaded.add(model.getLanguage()); } return null; });
    }

    public Task<Void> deleteDownloadedModel(TranslateRemoteModel model) {
        return Task.call(() -> { synchronized (downloaded) { downloaded.remove(model.getLanguage()); } return null; });
    }
}
