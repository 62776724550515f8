/*
 * Keeps host-specific customer and partner logo files in line with server configuration. init
 * records the default host and the last known update timestamps and registers a listener. On each
 * save of server configs, the listener compares each logo's stored timestamp with the new one. If
 * the new timestamp is later, it starts a LogoDownloader thread that fetches the image over HTTP
 * from the configured relative path and writes it to storage. init must run before the file name
 * getters, which throw until host is set.
 */
package com.lanberix.streamline.core.controller.provider;

import android.text.TextUtils;

import com.lanberix.common.injector.DependencyInjector;
import com.lanberix.common.injector.Global;
import com.lanberix.common.log.LoggerFactory;
import com.lanberix.streamline.core.controller.ConfigProvider;
import com.lanberix.streamline.core.controller.LogoProvider;
import com.lanberix.streamline.core.controller.MultiServerProvider;
import com.lanberix.streamline.core.controller.StorageManager;
import com.lanberix.streamline.core.controller.manager.StorageManagerImpl;
import com.lanberix.streamline.domain.Logger;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

@Global
public class LogoProviderImpl implements LogoProvider {

    protected static final String KEY_LOGO_CUSTOMER_LINK = "logo_customer_link";
    protected static final String KEY_LOGO_CUSTOMER_UPDATED_AT = "logo_customer_updated_at";
    protected static final String KEY_LOGO_PARTNER_LINK = "logo_partner_link";
    protected static final String KEY_LOGO_PARTNER_UPDATED_AT = "logo_partner_updated_at";
    protected static final String FILE_NAME_LOGO_CUSTOMER = "logo_customer.png";
    protected static final String FILE_NAME_LOGO_PARTNER = "logo_partner.png";

    protected Logger log = LoggerFactory.getLogger(LogoProvider.class);
    protected ConfigProvider configProvider;
    protected MultiServerProvider multiServerProvider;
    protected String host;
    /**
     * Timestamps are kept as configured strings and are replaced when a download starts, not when
     * it succeeds, so a failed download is retried only after the configured timestamp increases
     * again.
     */
    protected String logoCustomerUpdatedAt;
    protected String logoPartnerUpdatedAt;

    public LogoProviderImpl() {
        configProvider = DependencyInjector.getInstance(ConfigProviderImpl.class);
        multiServerProvider = DependencyInjector.getInstance(MultiServerProviderImpl.class);
    }

    @Override
    public void init() {
        host = multiServerProvider.getDefaultHost();
        logoCustomerUpdatedAt = configProvider.getStringBy(KEY_LOGO_CUSTOMER_UPDATED_AT);
        logoPartnerUpdatedAt = configProvider.getStringBy(KEY_LOGO_PARTNER_UPDATED_AT);
        configProvider.addServerConfigsSavedListener(new ServerConfigsSavedListener());
    }

    @Override
    public String getCustomerLogoFileName() {
        return makeFileName(FILE_NAME_LOGO_CUSTOMER);
    }

    /**
     * Prefixes the name with the host, so each server keeps its own file; host "srv1" gives
     * "srv1_logo_customer.png".
     */
    protected String makeFileName(String fileName) {
        if (host == null) {
            throw new IllegalStateException("Not initialized");
        } else {
            return String.format("%s_%s", host, fileName);
        }
    }

    @Override
    public String getPartnerLogoFileName() {
        return makeFileName(FILE_NAME_LOGO_PARTNER);
    }

    final class ServerConfigsSavedListener implements ConfigProvider.ServerConfigsSavedListener {

        @Override
        public synchronized void onServerConfigsSaved() {
            if (needUpdate(logoCustomerUpdatedAt, KEY_LOGO_CUSTOMER_UPDATED_AT)) {
                logoCustomerUpdatedAt = configProvider.getStringBy(KEY_LOGO_CUSTOMER_UPDATED_AT);
                new LogoDownloader(KEY_LOGO_CUSTOMER_LINK, getCustomerLogoFileName()).start();
            }
            if (needUpdate(logoPartnerUpdatedAt, KEY_LOGO_PARTNER_UPDATED_AT)) {
                logoPartnerUpdatedAt = configProvider.getStringBy(KEY_LOGO_PARTNER_UPDATED_AT);
                new LogoDownloader(KEY_LOGO_PARTNER_LINK, getPartnerLogoFileName()).start();
            }
        }

        private boolean needUpdate(String logoUpdatedAt, String key) {
            try {
                // A fixed locale keeps parsing of the zone-suffixed timestamps independent of the
                // device locale.
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z", Locale.UK);
                // An empty value counts as 0, so any parseable new timestamp triggers a download
                // when none was stored; if both are empty, nothing is downloaded. A parse error is
                // logged and means no update.
                long prevUpdatedLong = TextUtils.isEmpty(logoUpdatedAt) ? 0 : simpleDateFormat.parse(logoUpdatedAt).getTime();
                String newUpdatedAt = configProvider.getStringBy(key);
                long newUpdatedLong = TextUtils.isEmpty(newUpdatedAt) ? 0 : simpleDateFormat.parse(newUpdatedAt).getTime();
                return newUpdatedLong > prevUpdatedLong;
            } catch (ParseException e) {
                log.toError(e);
                return false;
            }
        }

    }

    final class LogoDownloader extends Thread {

        StorageManager storageManager;
        String relativePathKey;
        String fileName;

        LogoDownloader(String relativePathKey, String fileName) {
            this.relativePathKey = relativePathKey;
            this.fileName = fileName;
            this.storageManager = DependencyInjector.getInstance(StorageManagerImpl.class);
        }

        @Override
        public void run() {
            ByteArrayOutputStream outputStream = null;
            InputStream inputStream = null;

            // The link is read when the thread runs rather than when it is created. An empty link
            // exits without touching any existing file.
            String relativePath = configProvider.getStringBy(relativePathKey);
            if (TextUtils.isEmpty(relativePath)) {
                return;
            }

            try {
                // Uses plain http on the default port of the host captured in init.
                URL url = new URL("http", host, relativePath);
                log.toTrace(String.format("Try to download logo %s", url));

                URLConnection connection = url.openConnection();
                inputStream = connection.getInputStream();

                outputStream = new ByteArrayOutputStream();

                int i;
                // Buffers the whole image in memory, one byte at a time, and creates the file only
                // after the stream ends.
                while ((i = inputStream.read()) != -1) {
                    outputStream.write(i);
                }

                storageManager.createFile(fileName);
                storageManager.writeToFile(fileName, outputStream.toByteArray());
            } catch (Exception e) {
                // Any failure removes the file under this name, including a logo saved by an
                // earlier download.
                log.toError(e);
                storageManager.deleteFile(fileName);
            } finally {
                // Both streams are closed on every path; a close error is only logged.
                try {
                    if (inputStream != null) {
                        inputStream.close();
                    }
                    if (outputStream != null) {
                        outputStream.close();
                    }
                } catch (IOException e) {
                    log.toError(e);
                }
            }
        }

    }

}
