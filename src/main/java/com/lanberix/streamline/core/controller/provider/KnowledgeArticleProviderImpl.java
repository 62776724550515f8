/*
 * Serves knowledge base articles from the server and caches each article's description as an HTML
 * file plus a database row. A cached article counts as stored only when both the row and its file
 * exist; a row whose file is gone is deleted whenever it is checked. getArticleDetails reads the
 * cache when possible and otherwise fetches, writes the file and then saves the row.
 * checkArticleActuality compares the server's update time with the file's modification time and
 * drops stale copies, so search results show which articles are cached and current.
 */
package com.lanberix.streamline.core.controller.provider;

import com.lanberix.common.injector.Dependency;
import com.lanberix.common.injector.DependencyInjector;
import com.lanberix.common.injector.Global;
import com.lanberix.streamline.core.controller.KnowledgeArticleProvider;
import com.lanberix.streamline.core.controller.NetworkManager;
import com.lanberix.streamline.core.controller.StorageManager;
import com.lanberix.streamline.core.controller.UserProvider;
import com.lanberix.streamline.core.controller.manager.StorageManagerImpl;
import com.lanberix.streamline.core.db.GeneralDao;
import com.lanberix.streamline.core.exception.StatusException;
import com.lanberix.streamline.core.json.parameters.IDParameters;
import com.lanberix.streamline.core.json.parameters.KnowledgeArticleSyncParameters;
import com.lanberix.streamline.core.model.KnowledgeArticle;
import com.lanberix.streamline.net.NetCommands;
import com.lanberix.streamline.net.NetworkManagerImpl;
import com.lanberix.streamline.net.holder.RequestTransmissionHolder;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@Global
public class KnowledgeArticleProviderImpl extends SyncStateProviderImpl implements KnowledgeArticleProvider {

    @Dependency(type = NetworkManagerImpl.class)
    protected NetworkManager networkManager;
    @Dependency(type = StorageManagerImpl.class)
    protected StorageManager storageManager;
    @Dependency(type = UserProviderImpl.class)
    protected UserProvider userProvider;
    protected GeneralDao dao;

    public KnowledgeArticleProviderImpl() {
        super(KnowledgeArticleProviderImpl.class);
        // Injects this object's dependencies before the next line reads dbManager, which this
        // class does not declare and so inherits.
        DependencyInjector.injectDependency(this);
        dao = dbManager.getDao(KnowledgeArticle.class);
    }

    @Override
    public void restoreState() {
        super.restoreState();
    }

    @Override
    public void saveState() {
        super.saveState();
    }

    @Override
    public void syncStateFromServer() {

    }

    @Override
    public List<KnowledgeArticle> getOnlineArticlesByKeyword(String keyword) throws StatusException {
        KnowledgeArticleSyncParameters parameters = new KnowledgeArticleSyncParameters();
        parameters.keyword = keyword;
        RequestTransmissionHolder request = networkManager.getDefaultHostRequestBuilder()
                .setCommand(NetCommands.KNOWLEDGE_DB_ARTICLE_LIST)
                .setRequestParameters(parameters)
                .setResponseType(KnowledgeArticle[].class).build();
        KnowledgeArticle[] articles = networkManager.execute(request);
        // Fixed-size list backed by the response array.
        List<KnowledgeArticle> knowledgeArticles = Arrays.asList(articles);

        for (KnowledgeArticle article : knowledgeArticles) {
            checkArticleActuality(article);
        }
        return knowledgeArticles;
    }

    @Override
    public List<KnowledgeArticle> getStoredArticles() throws StatusException {
        try {
            // Returns only rows whose file still exists, deleting the rest from the database as a
            // side effect.
            return cleanArticlesWithoutFiles(dao.queryForAll());
        } catch (SQLException e) {
            throw new StatusException(e.getMessage());
        }
    }

    @Override
    public KnowledgeArticle getArticleDetails(int articleID) throws StatusException {
        try {
            KnowledgeArticle result;
            // A cache miss fetches from the server and stores the article before returning it; any
            // exception is logged and rethrown as a StatusException carrying its message.
            if (isArticleStored(articleID))
                result = getArticleFromDB(articleID);
            else {
                result = getArticleFromServer(articleID);
                storeArticle(result);
            }
            return result;
        } catch (Exception e) {
            log.toError(e);
            throw new StatusException(e.getMessage());
        }
    }

    /**
     * True only when both the row and its file exist; a row without a file is deleted, so the next
     * getArticleDetails call fetches the article again.
     */
    protected boolean isArticleStored(int articleID) throws SQLException {
        boolean result = false;
        boolean isInDB = dao.idExists(articleID);
        if (isInDB) {
            KnowledgeArticle article = getArticleFromDB(articleID);
            boolean fileExists = storageManager.isFileExist(getFileName(article));
            if (!fileExists) {
                result = false;
                deleteArticleFromDB(article);
            } else
                result = true;
        }
        return result;
    }

    protected List<KnowledgeArticle> cleanArticlesWithoutFiles(List<KnowledgeArticle> articles) throws SQLException {
        log.toTrace(String.format("Start clean articles without files, initial size: %d", articles.size()));
        // Sized to the input, since at most every article survives.
        List<KnowledgeArticle> cleanedArticles = new ArrayList<>(articles.size());
        for (KnowledgeArticle article : articles) {
            boolean fileExists = storageManager.isFileExist(getFileName(article));
            if (!fileExists) {
                deleteArticleFromDB(article);
                continue;
            }
            cleanedArticles.add(article);
        }
        log.toTrace(String.format("Size after clean: %d", cleanedArticles.size()));
        return cleanedArticles;
    }

    protected KnowledgeArticle getArticleFromServer(int articleID) throws StatusException {
        IDParameters parameters = new IDParameters();
        parameters.id = articleID;
        RequestTransmissionHolder request = networkManager.getDefaultHostRequestBuilder()
                .setCommand(NetCommands.KNOWLEDGE_DB_ARTICLES_DETAILS)
                .setRequestParameters(parameters)
                .setResponseType(KnowledgeArticle.class).build();
        return networkManager.execute(request);
    }

    protected KnowledgeArticle getArticleFromDB(int articleID) throws SQLException {
        log.toTrace(String.format("Try to find article in DB, id= %d", articleID));
        return (KnowledgeArticle) dao.queryForId(articleID);
    }

    /**
     * The file is written before the row, so a failed write leaves no row and isArticleStored
     * stays consistent.
     */
    protected void storeArticle(KnowledgeArticle article) throws SQLException, IOException, StorageManager.NotEnoughFreeSpaceException {
        saveArticleFile(article);
        saveArticleToDB(article);
    }

    protected void saveArticleFile(KnowledgeArticle article) throws IOException, StorageManager.NotEnoughFreeSpaceException {
        String fileName = getFileName(article);
        log.toTrace(String.format("Save article file, name: %s", fileName));
        storageManager.createFile(fileName);
        // The file holds only the article description.
        storageManager.writeToFile(fileName, article.getDescription());
        article.setStored(true);
    }

    protected void saveArticleToDB(KnowledgeArticle article) throws SQLException {
        log.toTrace(String.format("Save article to DB, id: %d", article.getId()));
        // Ties the saved row to the current default-host user before createOrUpdate inserts or
        // replaces it.
        article.setUser(userProvider.getCurrentDefaultHostUser());
        dao.createOrUpdate(article);
    }

    @Override
    public void checkArticleActuality(KnowledgeArticle article) {
        log.toTrace(String.format("Check article actuality, id= %d", article.getId()));
        String fileName = getFileName(article);
        // Without a local file nothing is changed and the stored flag keeps its value.
        if (!storageManager.isFileExist(fileName))
            return;
        long articleUpdated = article.getUpdated().getTime();
        try {
            StorageManager.FileInfo fileInfo = storageManager.getFileInfo(fileName);
            long storedFileUpdated = fileInfo.lastModified;
            // Times are in milliseconds; e.g. an article updated at 2000 against a file modified
            // at 1000 deletes both the file and the row, while an equal or later file time marks
            // the article stored.
            if (articleUpdated > storedFileUpdated) {
                log.toTrace("Stored file for article is old, so delete it and article from DB");
                storageManager.deleteFile(fileName);
                deleteArticleFromDB(article);
            } else
                article.setStored(true);
        } catch (FileNotFoundException e) {
            log.toError(e);
        } catch (SQLException e) {
            log.toError(e);
        }
    }

    protected void deleteArticleFromDB(KnowledgeArticle article) throws SQLException {
        log.toTrace(String.format("Delete article from DB, id: %d", article.getId()));
        dao.delete(article);
    }

    @Override
    public String getFileName(KnowledgeArticle article) {
        // The file name is derived from the article ID alone, e.g. ID 42 gives
        // knowledge_article_42.html.
        String format = "knowledge_article_%s.html";
        return String.format(format, article.getId());
    }


}
