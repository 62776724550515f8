/*
 * Templates are keyed by TemplateBase, except getTemplateFromDB, which takes a name. getTemplate
 * throws StatusException, the database read and save throw SQLException, and removeTemplateFromDB
 * declares nothing, so callers handle each case differently.
 */
package com.lanberix.streamline.core.controller;

import com.lanberix.streamline.core.exception.StatusException;
import com.lanberix.streamline.core.model.Template;
import com.lanberix.streamline.core.model.TemplateBase;

import java.sql.SQLException;

public interface TemplateProvider {

    boolean checkTemplateIsActual(TemplateBase templateBase);
    void startGettingTemplate(TemplateBase templateBase);
    void checkAndUpdate(TemplateBase templateBase);
    Template getTemplate(TemplateBase templateBase) throws StatusException;
    Template getTemplateFromDB(String name) throws SQLException;
    void saveTemplateToDB(TemplateBase templateBase) throws SQLException;
    void removeTemplateFromDB(TemplateBase templateBase);
}
