package com.lanberix.streamline.core.controller;

import com.lanberix.streamline.core.exception.StatusException;
import com.lanberix.streamline.core.model.KnowledgeArticle;

import java.util.List;

/**
 * Extends SyncStateProvider. Every list and detail fetch throws StatusException, including
 * getStoredArticles. getFileName and checkArticleActuality throw nothing.
 */
public interface KnowledgeArticleProvider extends SyncStateProvider {

    /**
     * Gets unique file name from downloaded article
     * @param article KnowledgeArticle
     * @return String
     */
    String getFileName(KnowledgeArticle article);

    /**
     * Gets all stored articles from DB
     */
    List<KnowledgeArticle> getStoredArticles() throws StatusException;

    /**
     * Gets article details object from server
     */
    KnowledgeArticle getArticleDetails(int serverId) throws StatusException;

    /**
     * Gets articles list from server by keyword
     */
    List<KnowledgeArticle> getOnlineArticlesByKeyword(String keyword) throws StatusException;

    /**
     * Checks that article actual and displays message for users
     * @param article KnowledgeArticle
     */
    void checkArticleActuality(KnowledgeArticle article);
}
