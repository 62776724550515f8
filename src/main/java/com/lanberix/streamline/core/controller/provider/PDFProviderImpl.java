/*
 * Builds a PDF report for one event by filling three HTML template assets with event data and
 * rendering the result with iText's XMLWorker onto A4 pages in a storage file. convertToPDF stores
 * the event in a field, and the formatting helpers read that field, so convertToPDF must run
 * before them. The flex content tree is walked recursively several times: to count photos and
 * comments, to emit one table row per value or folder, and to collect photos with their folder
 * paths for a two-column gallery. Thumbnails are saved as temporary JPEGs and referenced by
 * relative paths that ImageProvider resolves against the temp HTML file's directory. A page event
 * helper draws a header, a page number and a footer on each page.
 */
package com.lanberix.streamline.core.controller.provider;

import android.content.Context;
import android.graphics.Bitmap;

import com.itextpdf.text.Document;
import com.itextpdf.text.DocumentException;
import com.itextpdf.text.Element;
import com.itextpdf.text.ExceptionConverter;
import com.itextpdf.text.PageSize;
import com.itextpdf.text.Phrase;
import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.ColumnText;
import com.itextpdf.text.pdf.PdfPCell;
import com.itextpdf.text.pdf.PdfPTable;
import com.itextpdf.text.pdf.PdfPageEventHelper;
import com.itextpdf.text.pdf.PdfTemplate;
import com.itextpdf.text.pdf.PdfWriter;
import com.itextpdf.tool.xml.Pipeline;
import com.itextpdf.tool.xml.XMLWorker;
import com.itextpdf.tool.xml.XMLWorkerHelper;
import com.itextpdf.tool.xml.html.Tags;
import com.itextpdf.tool.xml.parser.XMLParser;
import com.itextpdf.tool.xml.pipeline.css.CSSResolver;
import com.itextpdf.tool.xml.pipeline.css.CssResolverPipeline;
import com.itextpdf.tool.xml.pipeline.end.PdfWriterPipeline;
import com.itextpdf.tool.xml.pipeline.html.AbstractImageProvider;
import com.itextpdf.tool.xml.pipeline.html.HtmlPipeline;
import com.itextpdf.tool.xml.pipeline.html.HtmlPipelineContext;
import com.lanberix.common.injector.Dependency;
import com.lanberix.common.injector.DependencyInjector;
import com.lanberix.common.injector.Global;
import com.lanberix.common.injector.ProviderProvider;
import com.lanberix.common.injector.RepositoryProvider;
import com.lanberix.common.log.LoggerFactory;
import com.lanberix.common.utils.apache.IOUtils;
import com.lanberix.streamline.R;
import com.lanberix.streamline.core.controller.DeviceManager;
import com.lanberix.streamline.core.controller.L10NProvider;
import com.lanberix.streamline.core.controller.PDFProvider;
import com.lanberix.streamline.core.controller.StorageManager;
import com.lanberix.streamline.core.controller.UserProvider;
import com.lanberix.streamline.core.controller.manager.DeviceManagerImpl;
import com.lanberix.streamline.core.controller.manager.StorageManagerImpl;
import com.lanberix.streamline.core.model.DeviceLocationPoint;
import com.lanberix.streamline.core.model.Event;
import com.lanberix.streamline.core.model.Site;
import com.lanberix.streamline.core.model.TemplateDescriber;
import com.lanberix.streamline.core.model.flex.FlexBase;
import com.lanberix.streamline.core.model.flex.FlexFolder;
import com.lanberix.streamline.core.model.flex.FlexMedia;
import com.lanberix.streamline.core.model.flex.FlexMediaType;
import com.lanberix.streamline.core.model.flex.FlexType;
import com.lanberix.streamline.core.model.flex.FlexValue;
import com.lanberix.streamline.core.model.flex.FlexVariant;
import com.lanberix.streamline.core.model.flex.attrib.FlexAttribute;
import com.lanberix.streamline.core.model.flex.attrib.FlexAttributeType;
import com.lanberix.streamline.core.model.flex.attrib.MediaAttributeContent;
import com.lanberix.streamline.domain.Logger;
import com.lanberix.streamline.domain.entity.serialized.Position;
import com.lanberix.streamline.ui.dialog.VariantDialogFragment;
import com.lanberix.streamline.utils.Converter;
import com.lanberix.streamline.utils.ViewUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

@Global
public class PDFProviderImpl implements PDFProvider {
    /**
     * A fixed 70x50 box floated left; the same 70 and 50 are the bounds makeThumbTagByHeight
     * passes when scaling the bitmap, so the image fills the box.
     */
    protected static final String FORMAT_THUMB = "<div align='left' style='width:70px; height:50px; float:left;'><img src='%s' width = '70' height = '50'/></div>";
    /**
     * Four cells in this order: name, value, photo-attribute thumbnail, comment; makeContentRow
     * passes its arguments in exactly this order.
     */
    protected static final String FORMAT_CONTENT_ROW = "<tr><td class='name'>%s</td><td class='value'>%s</td><td class='photo'>%s</td><td class='comment'>%s</td></tr>";
    /**
     * Taller layout used when the value itself is a non-empty photo: the empty paragraphs pad the
     * name and comment so they sit level with the 70x50 thumbnail in the value cell.
     */
    protected static final String FORMAT_CONTENT_ROW_WITH_PHOTO = "<tr><td class='name' valign='middle'><p>&nbsp;</p>%s<p>&nbsp;</p></td><td class='value'><div align='left' style='width:70px; height:50px; float:left;'>%s</div></td><td class='photo'>%s</td><td class='comment' valign='middle'><p>&nbsp;</p>%s<p>&nbsp;</p></td></tr>";
    protected static final String FORMAT_EMPTY_FOLDER_ROW = "<tr><td class='folder' colspan='4'>%s</td></tr>";
    /**
     * A header row spanning all four columns, then the folder's child rows nested in an inner
     * table in a second full-width row.
     */
    protected static final String FORMAT_FOLDER_ROW = "<tr><td class='folder' colspan='4'>%s</td></tr><tr><td class='folderholder' colspan='4'><table style='margin:-1px 0 0 0'><tbody>%s</tbody></table></td></tr>";
    protected static final String FORMAT_PHOTOS_ROW = "<tr><td class='big_photo'>%s</td><td class='big_photo'>%s</td></tr>";
    /**
     * Folder path in bold, the image loaded from the relative Media/ folder, then the time and
     * location line from makePhotoInfo.
     */
    protected static final String FORMAT_PHOTO_COLUMN = "<b class='small_text'>%s</b><p>&nbsp;</p><img class='big_photo_img' src='Media/%s'/>\n<br/><span class='photo_info'>%s</span>";
    protected static final String FORMAT_PAGE_BREAK = "<div style='page-break-before:always'>&nbsp;</div>";
    protected static final String FORMAT_RANGE_WITH_ATP = "<div style='float:left'>%s</div><div text-align: right; float: right;'>ATP: %s</div>";
    protected static final String FORMAT_RANGE_WITH_ATP_WRONG = "<div style='float:left'>%s</div><div style='color:red; text-align: right; float: right;'>ATP: %s</div>";
    /**
     * A NA folder gets a single row with the name and reason cells and the last two cells drawn
     * without borders; no child rows follow it.
     */
    protected static final String FORMAT_FOLDER_ROW_NA_PROBLEM = "<tr class='folder'><td class='name'>%s</td><td class='value'>%s</td><td class='photo' style='border: none;'></td><td class='comment' style='border: none;'></td></tr>";
    protected static final String THUMB_PREFIX = "thumb_";
    protected static final String TEMP_HTML_FILE_NAME = "temp_report.html";
    protected Logger log = LoggerFactory.getLogger(PDFProvider.class);
    /**
     * These fields are filled by the dependency injector with the given implementation types;
     * nothing in this class assigns them.
     */
    @Dependency(type = StorageManagerImpl.class)
    protected StorageManager storageManager;
    @Dependency(type = DeviceManagerImpl.class)
    protected DeviceManager deviceManager;
    @Dependency(type = UserProviderImpl.class)
    protected UserProvider userProvider;
    @Dependency(type = L10NProviderImpl.class)
    protected L10NProvider l10n;
    @Dependency
    protected Context context;

    /**
     * Set at the start of each convertToPDF call and read by the formatting helpers below.
     */
    protected Event event;

    @Override
    public void convertToPDF(Event event) throws IOException, StorageManager.NotEnoughFreeSpaceException, DocumentException {
        log.toDebug(String.format("Event to PDF, id: %d", event.getID()));
        // Must be assigned before formatTemplate, since every make/format helper reads this.event
        // rather than taking a parameter.
        this.event = event;
        String text = formatTemplate();
        log.toTrace(String.format("Formatted template: %s", text));
        // A4 with margins left 30, right 30, top 40, bottom 60 points; the bottom margin keeps
        // body text clear of the page number drawn at y=50 and the footer at y=30, and the top
        // margin clears the header at height minus 20.
        Document document = new Document(PageSize.A4, 30, 30, 40, 60);
        String fileName = getFileName(event);
        // The target file is created first so storageManager can open an output stream on it.
        storageManager.createFile(fileName);
        log.toTrace(String.format("Created file %s", fileName));
        OutputStream out = storageManager.openOutputStream(fileName);
        try {
            PdfWriter writer = PdfWriter.getInstance(document, out);
            // Registered before document.open so that onOpenDocument fires and creates the
            // page-count template.
            writer.setPageEvent(new DocumentTemplate(event));
            // Chain built inside out: the parser feeds the worker, which passes tags through CSS
            // resolution, then HTML-to-element conversion, then the PDF writer pipeline that adds
            // elements to the document.
            HtmlPipelineContext htmlContext = new HtmlPipelineContext(null);
            htmlContext.setTagFactory(Tags.getHtmlTagProcessorFactory());
            CSSResolver cssResolver =
                    XMLWorkerHelper.getInstance().getDefaultCssResolver(true);
            PdfWriterPipeline pdf = new PdfWriterPipeline(document, writer);
            HtmlPipeline html = new HtmlPipeline(htmlContext, pdf);
            Pipeline<?> pipeline = new CssResolverPipeline(cssResolver, html);
            // The second argument makes the worker parse in HTML mode, so tags like br and img
            // need no XML closing.
            XMLWorker worker = new XMLWorker(pipeline, true);
            XMLParser p = new XMLParser(worker);
            document.open();
            // The image provider gets the temp HTML name so that relative src values such as
            // Temp/... and Media/... resolve against that file's directory.
            htmlContext.setImageProvider(new ImageProvider(TEMP_HTML_FILE_NAME));
            // The HTML goes through a temporary file and is read back as a stream for the parser.
            storageManager.createTempFile(TEMP_HTML_FILE_NAME);
            storageManager.writeToFile(TEMP_HTML_FILE_NAME, StorageManager.FileType.TEMPORARY, text);
            log.toTrace("Start parsing html");
            InputStream is = storageManager.openInputStream(TEMP_HTML_FILE_NAME, StorageManager.FileType.TEMPORARY);
            try {
                // Parsing drives the whole pipeline; each element reaches the open document as it
                // is parsed, and the reader uses the platform default charset.
                p.parse(new BufferedReader(new InputStreamReader(is)));
            } finally {
                is.close();
            }
            // Closing the document triggers onCloseDocument and writes the trailer, so it must
            // come before the stream is closed.
            document.close();
            out.flush();
        } finally {
            out.close();
        }
    }

    @Override
    public String getFileName(Event event) {

        // kk is the 1-24 hour, so midnight prints as 24; hyphens separate time parts because
        // colons are not usable in many file names.
        String template = "dd_MM_yyyy kk-mm-ss";
        String activityName = event.activity.getName();

        // A site ID of -1 marks an event without a site; then the site object is not read and the
        // literal no_site is used.
        String siteID = (event.getSiteID() == -1)
                ? "no_site" : event.site.getSiteID();

        String user = userProvider.getCurrentDefaultHostUser().getFullName();

        String time = new SimpleDateFormat(template, Locale.UK).format(new Date());
        // Produces activity_site-user_time.pdf, for example Survey_S1-Ann_<date time>.pdf before
        // sanitising.
        String name = String.format("%s_%s-%s_%s.pdf", activityName, siteID, user, time);

        return Converter.toValidFileName(name);
    }

    /**
     * The top part is inserted verbatim; only the middle and bottom parts are format strings
     * filled with event data.
     */
    protected String formatTemplate() throws IOException {
        String res = "";
        res += readFromAsset("report_pdf/parts/top");
        res += formatMiddlePart();
        res += formatBottomPart();

        return res;
    }

    /**
     * Reads the whole asset into a string and closes the stream even when reading fails.
     */
    protected String readFromAsset(String fileName) throws IOException {
        InputStream is = context.getAssets().open(fileName);
        try {
            return IOUtils.toString(is);
        } finally {
            is.close();
        }
    }

    /**
     * The middle asset is a format string with ten placeholders, filled in this order: completion,
     * photo count, comment count, date, site, status, user, external number, cell, position.
     */
    protected String formatMiddlePart() throws IOException {
        log.toTrace("Format middle part");
        StringBuilder sb = new StringBuilder();
        String text = readFromAsset("report_pdf/parts/middle");

        // Make strings for formatting
        String date = makeDateString();
        String site = makeSiteString();
        String status = makeStatusString();
        String userName = userProvider.getCurrentDefaultHostUser().getFullName();
        // A missing external number becomes an empty string so the report does not print null.
        String extName = event.externalNumber == null ? "" : event.externalNumber;
        // Cell and position are fetched through the static injector at format time, not through
        // injected fields.
        String cell = DependencyInjector.getInstance(ProviderProvider.class).getPhoneStateProvider().getCell();
        Position position = DependencyInjector.getInstance(RepositoryProvider.class).getPositionsRepository().getActualPosition();
        String point = Converter.convertPositionToDegrees(position);
        String completion = makeCompletionString();
        int photoCount = calculatePhotos();
        int comCount = calculateComments();

        // The argument order must match the placeholders in the asset; the two counts are ints, so
        // their placeholders must accept numbers or String.format throws.
        sb.append(String.format(text, completion, photoCount, comCount, date, site, status, userName, extName, cell, point));

        return sb.toString();
    }

    protected String makeDateString() {
        String template = "MMM dd, yyyy HH:mm";
        // Uses the device manager's real date rather than the system clock.
        return new SimpleDateFormat(template, Locale.UK).format(deviceManager.getCurrentRealDate());
    }

    protected String makeSiteString() {
        String res = "";
        Site s = event.site;

        // Without a site the cell stays empty; otherwise it reads like S1 (Main Street).
        if (s != null)
            res = String.format("%s (%s)", s.getSiteID(), s.getName());

        return res;
    }

    protected String makeStatusString() {
        TemplateDescriber describer = event.getDescriber();
        if (describer.isComplete())
            return "Completed";
        else
            return "Partial";
    }

    /**
     * With 7 of 10 fields filled and 3 of 4 mandatory ones, this yields 7 of 10 overall<br/>3 of 4
     * mandatory; only the word of is localised.
     */
    protected String makeCompletionString() {
        TemplateDescriber describer = event.getDescriber();

        String of = l10n.getStringFor(R.string.of);
        String overall = String.format("%d %s %d overall", describer.allFilledCount(), of, describer.allCount());
        String mandatory = String.format("%d %s %d mandatory", describer.mandatoryFilledCount(), of, describer.mandatoryAllCount());

        return String.format("%s<br/>%s", overall, mandatory);
    }

    /**
     * Adds photo media fields to fields carrying a photo attribute, so a photo field that also
     * carries a photo attribute counts twice.
     */
    protected int calculatePhotos() {
        return calculatePhotoFlexes(event.getTemplate().getContent())
                + calculateAttributes(event.getTemplate().getContent(), FlexAttributeType.PHOTO);
    }

    protected int calculateComments() {
        return calculateAttributes(event.getTemplate().getContent(), FlexAttributeType.COMMENT);
    }

    /**
     * Recurses into SET items, which are cast to FlexFolder; any other item counts 1 only when it
     * is media of type photo. An empty list gives 0.
     */
    protected int calculatePhotoFlexes(List<FlexBase> content) {
        int res = 0;

        for (FlexBase b : content) {
            if (b.getType() == FlexType.SET)
                res += calculatePhotoFlexes(((FlexFolder) b).getContent());
            else
                res += (b.getType() == FlexType.MEDIA
                        && ((FlexMedia) b).getMediaType() == FlexMediaType.PHOTO) ? 1 : 0;
        }

        return res;
    }

    /**
     * Only non-folder items are tested for the attribute; a folder's own attributes are never
     * counted.
     */
    protected int calculateAttributes(List<FlexBase> content, FlexAttributeType type) {
        int res = 0;

        for (FlexBase b : content) {
            if (b.getType() == FlexType.SET)
                res += calculateAttributes(((FlexFolder) b).getContent(), type);
            else {
                if (b.hasAttribute(type))
                    res += 1;
            }
        }

        return res;
    }

    protected String formatBottomPart() throws IOException {
        log.toTrace("Format bottom part");
        String text = readFromAsset("report_pdf/parts/bottom");

        String content = formatContent(event.getTemplate().getContent());
        String photos = formatPhotos();

        // The bottom asset takes two placeholders: the nested content rows, then the photo gallery
        // rows.
        return String.format(text, content, photos);
    }

    /**
     * Folders become header plus nested rows, every other item becomes a single row; an empty list
     * yields an empty string.
     */
    protected String formatContent(List<FlexBase> content) {
        log.toTrace(String.format("Format content, size: %d", content.size()));
        StringBuilder sb = new StringBuilder();

        for (FlexBase b : content) {
            if (b.getType() == FlexType.SET)
                sb.append(formatFolderContent((FlexFolder) b));
            else
                sb.append(makeContentRow(b));
        }
        return sb.toString();
    }

    protected String formatFolderContent(FlexFolder folder) {
        log.toTrace(String.format("Format folder %s", folder.getName()));
        // A NA folder short-circuits: its children are not rendered and the value cell shows NA.
        if (folder.isNA()) {
            String reason = "NA";
            return String.format(FORMAT_FOLDER_ROW_NA_PROBLEM, folder.getName(), reason);
        }
        String content = "";
        content = content + formatContent(folder.getContent());
        // A folder whose children produce no rows gets only its header row and no nested table.
        if (!content.isEmpty())
            return String.format(FORMAT_FOLDER_ROW, folder.getName(), content);
        else
            return String.format(FORMAT_EMPTY_FOLDER_ROW, folder.getName());
    }

    protected String makeContentRow(FlexBase b) {
        log.toTrace(String.format("make row for %s", b.getName()));
        // Every non-folder item is cast to FlexValue here, so anything passed in must be a value
        // type.
        FlexValue value = (FlexValue) b;
        String name = toValidHTMLContent(value.getName());
        String flexValue = getValue(value);
        String photo = "";
        // The thumbnail for a photo attribute appears only if its file exists; storage errors are
        // logged and leave the photo cell empty instead of aborting the report.
        if (value.hasAttribute(FlexAttributeType.PHOTO)) {
            FlexAttribute attribute = value.getAttributeByType(FlexAttributeType.PHOTO);
            try {
                String fileName = (((MediaAttributeContent) (attribute.getValue())).fileName);
                if (storageManager.isFileExist(fileName))
                    photo = makeThumbTagByHeight(fileName);
            } catch (IOException e) {
                log.toError(e);
            } catch (StorageManager.NotEnoughFreeSpaceException e) {
                log.toError(e);
            }
        }
        String comment = "";

        if (value.hasAttribute(FlexAttributeType.COMMENT)) {
            FlexAttribute attr = value.getAttributeByType(FlexAttributeType.COMMENT);
            // Comments are escaped like names so user text cannot inject tags into the HTML fed to
            // the parser.
            comment = toValidHTMLContent(attr.getValue().toString());
        }

        boolean hasPhoto = value.getType() == FlexType.MEDIA
                && ((FlexMedia) value).getMediaType() == FlexMediaType.PHOTO;
        // Only a non-empty photo media field uses the taller row; an empty photo field falls back
        // to the plain row.
        String rowMask = (!value.isEmpty() && hasPhoto) ?
                FORMAT_CONTENT_ROW_WITH_PHOTO : FORMAT_CONTENT_ROW;
        return String.format(rowMask, name, flexValue, photo, comment);
    }

    protected String getValue(FlexValue value) {
        String valueStr = "";

        // NA takes precedence over empty, so a field marked NA shows NA whatever its stored value.
        if (value.isNA())
            valueStr = "NA";
        else if (value.isEmpty())
            valueStr = "";
        else {
            switch (value.getType()) {
                case MEDIA:
                    // Media that is not a photo leaves the value empty; a photo whose file is
                    // missing also yields an empty cell.
                    if (((FlexMedia) value).getMediaType() == FlexMediaType.PHOTO) {
                        try {
                            String fileName = value.getValue().toString();
                            if (storageManager.isFileExist(fileName))
                                valueStr = makeThumbTagByHeight(fileName);
                        } catch (IOException | StorageManager.NotEnoughFreeSpaceException e) {
                            log.toError(e);
                        }
                    }
                    break;
                case CHECK:
                    // A null check value counts as not OK, as does false; both strings come from
                    // localised resources.
                    if (value.getValue() != null && (Boolean) value.getValue()) {
                        valueStr = l10n.getStringFor(R.string.ok);
                    } else {
                        valueStr = l10n.getStringFor(R.string.not_ok);
                    }
                    break;

                case DATE:
                    String dateTemplate = "yyyy-MM-dd";
                    valueStr = new SimpleDateFormat(dateTemplate, Locale.UK).format((Date) value.getValue());
                    break;
                case TIME:
                    // Hyphens rather than colons, so a time prints like 14-05-09.
                    String timeTemplate = "HH-mm-ss";
                    valueStr = new SimpleDateFormat(timeTemplate, Locale.UK).format((Date) value.getValue());
                    break;
                case ENUM:
                    FlexVariant flexVariant = (FlexVariant) value;
                    // An enum field stores the selected variant's id; its display name is looked
                    // up in the variant tree, and an unknown id yields an empty cell.
                    String id = value.getValue().toString();
                    valueStr = findVariantNameById(flexVariant.getVariants(), id);
                    break;
                default:
                    valueStr = toValidHTMLContent(value.getValue().toString());
                    break;
            }
        }

        return valueStr;
    }

    /*
       Replace all '<' and '>' (HTML-chars) by '_'
    * */
    public static String toValidHTMLContent(String content) {
        // Only angle brackets are replaced, for example a<b> becomes a_b_; other characters such
        // as & pass through unchanged.
        return content.replaceAll("[<>]", "_");
    }

    /**
     * Depth-first search returning the first match; each item is cast to VariantItemValue to read
     * its id, and an empty result from a subtree is treated as not found, so the search moves on
     * to the next sibling.
     */
    protected String findVariantNameById(List<? extends VariantDialogFragment.VariantGroup.VariantItem> variants, String id) {
        for (VariantDialogFragment.VariantGroup.VariantItem variant : variants) {
            FlexVariant.VariantItemValue value = (FlexVariant.VariantItemValue) variant;

            if (value.getId().equals(id))
                return variant.getValueFromString();
            else if (!variant.getSubVariants().isEmpty()) {
                String tmp = findVariantNameById(variant.getSubVariants(), id);
                if (!tmp.isEmpty())
                    return tmp;
            }
        }

        return "";
    }

    protected String makeThumbTagByHeight(String fileName) throws IOException, StorageManager.NotEnoughFreeSpaceException {
        File file = storageManager.getFile(fileName);
        // Scales the stored image with bounds 70 by 50, matching the box in FORMAT_THUMB.
        Bitmap res = ViewUtils.scaleBitmap(file.getAbsolutePath(), 70, 50);
        return makeThumbTag(fileName, res);
    }

    protected String makeThumbTag(String fileName, Bitmap thumb) throws IOException, StorageManager.NotEnoughFreeSpaceException {
        log.toTrace(String.format("make thumb for %s", fileName));
        // Thumbnails for the same source file share one temp name, so a second call writes over
        // the first.
        String thumbName = THUMB_PREFIX + fileName;
        storageManager.createTempFile(thumbName);
        OutputStream os = storageManager
                .openOutputStream(thumbName, StorageManager.FileType.TEMPORARY);
        // JPEG at quality 100; the stream is flushed and closed before the tag is returned so the
        // file is complete when the parser later loads it.
        thumb.compress(Bitmap.CompressFormat.JPEG, 100, os);
        os.flush();
        os.close();

        // The Temp/ prefix is resolved by the XMLWorker against ImageProvider's root path.
        return String.format(FORMAT_THUMB, "Temp/" + thumbName);
    }

    protected String formatPhotos() {
        log.toTrace("Format photos");
        StringBuilder sb = new StringBuilder();

        Photo left, right;

        List<Photo> photos = findPhotos(event.getTemplate().getContent(),
                new ArrayList<>());

        boolean hasVeryLongFlexPath = false;

        // Photos are laid out two per row; with an odd count the last row's right cell is empty.
        for (int i = 0; i < photos.size(); i += 2) {
            left = photos.get(i);
            right = (i == photos.size() - 1) ? null : photos.get(i + 1);

            // A path longer than 130 characters marks the row as tall; a page break goes before
            // any row after the first when the current row or the row before it is tall.
            if (left.flexPath.length() > 130)
                hasVeryLongFlexPath = true;

            if (right != null && right.flexPath.length() > 130)
                hasVeryLongFlexPath = true;

            // Example: four photos where photo 1 has a 140-character path; at i=2 the current pair
            // is short, but the previous right photo is long, so a break is inserted before the
            // second row.
            if (i > 1) {
                if (hasVeryLongFlexPath) {
                    sb.append(FORMAT_PAGE_BREAK);
                } else {
                    Photo lastLeft = photos.get(i - 2);
                    Photo lastRight = photos.get(i - 1);

                    if (lastLeft.flexPath.length() > 130 || lastRight.flexPath.length() > 130)
                        sb.append(FORMAT_PAGE_BREAK);
                }
            }

            String first = formatPhotoColumn(left);
            String second = (right == null) ? "" : formatPhotoColumn(right);
            sb.append(String.format(FORMAT_PHOTOS_ROW, first, second));

            // The flag is reset so each row is judged only on its own photos and the previous
            // pair.
            hasVeryLongFlexPath = false;
        }

        return sb.toString();
    }

    protected String formatPhotoColumn(Photo photo) {
        return String.format(FORMAT_PHOTO_COLUMN, photo.flexPath, photo.fileName, photo.info);
    }

    protected List<Photo> findPhotos(List<FlexBase> content, List<FlexFolder> path) {
        List<Photo> res = new ArrayList<>();
        boolean hasPhoto;
        // Copied so the caller's list is never modified by this call.
        List<FlexFolder> newPath = new ArrayList<>(path);

        for (FlexBase b : content) {
            if (b.getType() == FlexType.SET) {
                // Each folder gets its own path so that sibling folders don't leak into it
                List<FlexFolder> folderPath = new ArrayList<>(newPath);
                folderPath.add((FlexFolder) b);
                res.addAll(findPhotos(((FlexFolder) b).getContent(), folderPath));
            } else {
                // A non-empty photo field takes precedence; a field that only carries a photo
                // attribute uses the attribute's file and location instead.
                hasPhoto = b.getType() == FlexType.MEDIA && !b.isEmpty()
                        && ((FlexMedia) b).getMediaType() == FlexMediaType.PHOTO;
                boolean hasPhotoAttribute = b.hasAttribute(FlexAttributeType.PHOTO);

                if (hasPhoto || hasPhotoAttribute) {
                    // Folder names joined with slashes, then the field name, for example folders A
                    // and B with field Door give A/B/Door.
                    String photoPath = makePath(newPath) + b.getName();

                    String fileName;
                    DeviceLocationPoint location;

                    if (hasPhoto) {
                        fileName = ((FlexMedia) b).getValue().toString();
                        FlexAttribute loc = b.getAttributeByType(FlexAttributeType.LOCATION);
                        location = (DeviceLocationPoint) loc.getValue();
                    } else {
                        FlexAttribute attribute = b.getAttributeByType(FlexAttributeType.PHOTO);
                        MediaAttributeContent photoContent = (MediaAttributeContent) attribute.getValue();
                        fileName = photoContent.fileName;
                        location = photoContent.locationPoint;
                    }

                    // A photo whose file info cannot be read is logged and left out of the gallery
                    // rather than failing the report.
                    try {
                        String info = makePhotoInfo(fileName, location);
                        res.add(new Photo(fileName, photoPath, info));
                    } catch (FileNotFoundException exception) {
                        log.toError(exception);
                    }
                }
            }
        }
        return res;
    }

    protected String makePhotoInfo(String fileName, DeviceLocationPoint location) throws FileNotFoundException {
        // The stored file's last-modified time stands in for the capture time shown under the
        // photo.
        long time = storageManager.getFileInfo(fileName).lastModified;
        String temporal = "dd/MM/yyy | HH:mm";
        String strTime = new SimpleDateFormat(temporal, Locale.UK).format(new Date(time));
        String loc = Converter.convertLocationToDegrees(location);

        // Joins the formatted time and the location in degrees with a vertical bar.
        return String.format("%s | %s", strTime, loc);
    }

    /**
     * Each folder name is followed by a slash, so an empty list gives an empty string and a field
     * path never starts with one.
     */
    protected String makePath(List<FlexFolder> list) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < list.size(); i++) {
            sb.append(list.get(i).getName());
            sb.append("/");
        }

        return sb.toString();
    }

    /**
     * Plain holder for one gallery entry: the media file name used in the img src, the folder path
     * shown above it, and the time and location line.
     */
    protected static class Photo {
        String fileName = "";
        String flexPath = "";
        String info = "";

        public Photo(String fileName, String flexPath, String info) {
            this.fileName = fileName;
            this.flexPath = flexPath;
            this.info = info;
        }
    }

    protected class ImageProvider extends AbstractImageProvider {
        private String fileName;

        public ImageProvider(String fileName) {
            this.fileName = fileName;
        }

        @Override
        public String getImageRootPath() {
            return storageManager.getFile(fileName).getParent() + "/";
        }
    }

    /**
     * Page event handler that draws fixed elements outside the body margins after each page's
     * content.
     */
    private static class DocumentTemplate extends PdfPageEventHelper {
        private PdfTemplate total;
        private Event event;

        DocumentTemplate(Event event) {
            this.event = event;
        }

        @Override
        public void onOpenDocument(PdfWriter writer, Document document) {
            // Creates a 20 by 16 point template for the total page count, written only in
            // onCloseDocument.
            total = writer.getDirectContent().createTemplate(20, 16);
        }

        @Override
        public void onEndPage(PdfWriter writer, Document document) {
            // Called as each page finishes, so the header, number and footer are drawn over that
            // page's finished content.
            addReportHeader(writer);
            addPageNumbers(writer);
            addBottomLogo(writer);
        }

        private void addReportHeader(PdfWriter writer) {
            PdfPTable tab = new PdfPTable(1);
            try {
                tab.setWidths(new int[]{24});
                tab.setTotalWidth(500);
                tab.setLockedWidth(true);
                tab.getDefaultCell().setFixedHeight(20);
                tab.getDefaultCell().setBorder(Rectangle.NO_BORDER);
                tab.getDefaultCell().setHorizontalAlignment(Element.ALIGN_CENTER);
                String text = event.activity.getName();
                tab.addCell(text);

                // A4 is 595 by 842 points, so the 500-point table starts at x=47.5 and is drawn
                // from y=822, inside the 40-point top margin.
                float x = (PageSize.A4.getWidth() / 2) - (tab.getTotalWidth() / 2);
                float y = PageSize.A4.getHeight() - 20;

                tab.writeSelectedRows(0, -1, x, y, writer.getDirectContent());
            } catch (DocumentException ignored) {
            }
        }

        private void addPageNumbers(PdfWriter writer) {
            PdfPTable tab = new PdfPTable(1);
            try {
                tab.setWidths(new int[]{24});
                tab.setTotalWidth(90);
                tab.setLockedWidth(true);
                tab.getDefaultCell().setFixedHeight(20);
                tab.getDefaultCell().setBorder(Rectangle.NO_BORDER);
                tab.getDefaultCell().setHorizontalAlignment(Element.ALIGN_CENTER);
                // The writer's current page number is the page being finished, so page 3 shows
                // Page 3.
                String text = String.format("Page %d", writer.getPageNumber());
                tab.addCell(text);

                float offset = 12;
                // Centred with a 12-point shift: x = 297.5 - (12 + 90) / 2 = 246.5.
                float x = (PageSize.A4.getWidth() / 2) - (offset + tab.getTotalWidth()) / 2;
                float y = 50;

                tab.writeSelectedRows(0, -1, x, y, writer.getDirectContent());
            } catch (DocumentException ignored) {
            }
        }

        private void addBottomLogo(PdfWriter writer) {
            PdfPTable tab = new PdfPTable(2);
            try {
                // Widths in ratio 24 to 2 of 280 points give about 258 for the text and 22 for the
                // mark, and x = 297.5 - 140 = 157.5.
                tab.setWidths(new int[]{24, 2});
                tab.setTotalWidth(280);
                tab.setLockedWidth(true);
                tab.getDefaultCell().setFixedHeight(20);
                tab.setHorizontalAlignment(Element.ALIGN_CENTER);
                tab.getDefaultCell().setBorder(Rectangle.NO_BORDER);
                tab.getDefaultCell().setHorizontalAlignment(Element.ALIGN_RIGHT);
                tab.getDefaultCell().setVerticalAlignment(Element.ALIGN_BOTTOM);
                String text = "System-generated document by Streamline";

                tab.addCell(text);
                Phrase phr = new Phrase("TM");
                PdfPCell cell = new PdfPCell(phr);
                cell.setBorder(Rectangle.NO_BORDER);
                // The mark cell is top-aligned while the text cell is bottom-aligned, so the mark
                // sits raised beside the text.
                cell.setVerticalAlignment(Element.ALIGN_TOP);

                tab.addCell(cell);

                float x = (PageSize.A4.getWidth() / 2) - (tab.getTotalWidth() / 2);
                float y = 30;

                tab.writeSelectedRows(0, -1, x, y, writer.getDirectContent());
            } catch (DocumentException e) {
                // Page event methods cannot throw checked exceptions, so the failure is wrapped in
                // iText's unchecked ExceptionConverter; the header and page number methods instead
                // ignore theirs.
                throw new ExceptionConverter(e);
            }
        }

        @Override
        public void onCloseDocument(PdfWriter writer, Document document) {
            // At close the writer's page number is already one past the last page, so subtracting
            // 1 gives the total; it is written at offset 2,2 inside the template.
            ColumnText.showTextAligned(total, Element.ALIGN_LEFT,
                    new Phrase(String.valueOf(writer.getPageNumber() - 1)),
                    2, 2, 0);
        }
    }
}
