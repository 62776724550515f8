package com.lanberix.streamline.core.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.lanberix.streamline.core.exception.BreakOperationException;
import com.lanberix.streamline.core.model.flex.FlexBase;
import com.lanberix.streamline.core.model.flex.FlexContainer;
import com.lanberix.streamline.core.model.flex.FlexFolder;
import com.lanberix.streamline.core.model.flex.FlexType;
import com.lanberix.streamline.core.model.flex.FlexValue;
import com.lanberix.streamline.core.model.template.TemplateRule;
import com.lanberix.streamline.utils.Converter;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * Content is kept in the content list while working and is stored as one JSON string in the
 * "objects" column.
 */
@DatabaseTable(tableName = "templates")
public class Template extends TemplateBase {
    /**
     * Class for working with TemplateDescriber if template not available or not selected.
     */
    public static class EmptyDescriber implements TemplateDescriber{

        @Override
        public int mandatoryAllCount() {
            return 0;
        }

        @Override
        public int mandatoryFilledCount() {
            return 0;
        }

        @Override
        public int allCount() {
            return 0;
        }

        @Override
        public int allFilledCount() {
            return 0;
        }

        @Override
        public boolean isComplete() {
            // Reports incomplete even though its counts are all zero. TemplateCompleteDescriber
            // treats zero mandatory fields as complete.
            return false;
        }

        @Override
        public int mandatoryPercentage() {
            return 0;
        }

        @Override
        public int mandatoryCompletedPercentage() {
            return 0;
        }

        @Override
        public int percentCompleted() {
            return 0;
        }

        @Override
        public boolean isEmpty() {
            // Lets callers tell this placeholder apart from a computed describer.
            return true;
        }
    }

    public static TemplateDescriber EmptyTemplateDescriber = new EmptyDescriber();

    /**
     * Class for counting mandatory objects
     */
    public static class CountField implements Externalizable {
        int countAll;
        int countFilled;

        /**
         * Externalizable needs a public no-arg constructor to rebuild the object before
         * readExternal.
         */
        public CountField(){
            this(0,0);
        }

        CountField(int countAll, int countFilled) {
            this.countAll = countAll;
            this.countFilled = countFilled;
        }

        @Override
        public void writeExternal(ObjectOutput out) throws IOException {
            // Read order in readExternal must match this write order.
            out.writeInt(countAll);
            out.writeInt(countFilled);
        }

        @Override
        public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
            countAll = in.readInt();
            countFilled = in.readInt();
        }
    }

    /**
     * Class for template describing
     */
    public static class TemplateCompleteDescriber implements TemplateDescriber, Externalizable {
        static final float MAX_PERCENT = 100f;

        //All objects state
        protected CountField all;
        // State for mandatory objects
        protected CountField mandatory;

        public TemplateCompleteDescriber(){
            this(0,0,0,0);
        }

        public TemplateCompleteDescriber(int allCountAll, int allCountFilled,
                                         int mandatoryCountAll, int mandatoryCountFilled){
            this.all = new CountField(allCountAll, allCountFilled);
            this.mandatory = new CountField(mandatoryCountAll, mandatoryCountFilled);
        }

        @Override
        public int mandatoryAllCount() {
            return mandatory.countAll;
        }

        @Override
        public int mandatoryFilledCount() {
            return mandatory.countFilled;
        }

        @Override
        public int allCount() {
            return all.countAll;
        }

        @Override
        public int allFilledCount() {
            return all.countFilled;
        }

        @Override
        public boolean isComplete() {
            // Zero mandatory fields counts as complete, since 0 == 0.
            return mandatory.countAll == mandatory.countFilled;
        }

        @Override
        public int mandatoryPercentage() {
            // Mandatory fields as a share of all fields, rounded up. For example, 1 of 3 gives
            // 33.3, which becomes 34. With no fields at all, 100f/0 is Infinity, times 0 gives
            // NaN, and the cast yields 0.
            double res = (MAX_PERCENT / all.countAll) * mandatory.countAll;
            return (int) Math.ceil(res);
        }

        @Override
        public int mandatoryCompletedPercentage() {
            // Filled mandatory fields as a share of all fields, rounded up. For example, 2 filled
            // of 3 fields gives 66.7, which becomes 67.
            double res = (MAX_PERCENT / all.countAll) * mandatory.countFilled;
            return (int)Math.ceil(res);
        }

        /**
         * Total percent of completing(all mandatory fields)
         * @return total percent
         */
        @Override
        public int percentCompleted() {
            // With no mandatory fields this returns 100, in line with isComplete.
            if (mandatory.countAll == 0)
                return 100;
            // Truncated, not rounded. For example, 2 of 3 mandatory filled gives 66.67, which
            // becomes 66.
            return (int)((MAX_PERCENT / mandatory.countAll) * mandatory.countFilled);
        }

        @Override
        public boolean isEmpty() {
            return false;
        }

        @Override
        public void writeExternal(ObjectOutput out) throws IOException {
            // Counters are written as objects; readExternal reads them back in this order.
            out.writeObject(all);
            out.writeObject(mandatory);
        }

        @Override
        public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
            all = (CountField) in.readObject();
            mandatory = (CountField) in.readObject();
        }
    }


    /**
     * Cached result, null until getDescriber or calculateDescriberState fills it. setContent and
     * the paste methods clear it; a value changed inside the content is seen only after
     * calculateDescriberState.
     */
    private TemplateCompleteDescriber describer;

    public static final String KEY_OBJECTS = "objects";
    public static final String KEY_LAST_USED = "last_used";
    public static final String KEY_RULES = "rules";

    /**
     * Содержимое шаблона в виде строки
     * Заполняется только перед сохранением шаблона
     * в базу данных. Для всех рабочих процедур
     * используется {@link Template#content}
     */
    @DatabaseField(columnName = Template.KEY_OBJECTS)
    private String contentString;

    /**
     * Время последнего использования
     */
    @DatabaseField(columnName = Template.KEY_LAST_USED)
    protected long lastUsed;

    /**
     * Stored in the database as a Java-serialized blob, so the list and its rules must be
     * serializable.
     */
    @Expose
    @SerializedName(Template.KEY_RULES)
    @DatabaseField(columnName = Template.KEY_RULES,
            dataType = DataType.SERIALIZABLE)
    protected ArrayList<TemplateRule> rules;

    /**
     * Массив объектов, собранных в шаблон
     */
    @Expose
    @SerializedName(Template.KEY_OBJECTS)
    protected ArrayList<FlexBase> content;

    public Template(){
        // Null content becomes an empty list. Empty id and hash make isEmpty true.
        this("", "", null);
    }

    public Template(String id, String hash, Collection<FlexBase> content){
        this(id, hash, "", content);
    }

    public Template(String id, String hash, String type, Collection<FlexBase> content){
        // setContent clears and refills this list rather than replacing it, so the list must exist
        // first.
        this.content = new ArrayList<FlexBase>();
        setContent(content);
        this.id = id;
        this.hash = hash;
        this.type = type;
        describer = null;
    }

    /**
     * <p>
     *     Установка содержимого шаблона
     *     Перезаписывает содержимое шаблона той колекцией,
     *     что была передана, посэтому нужно быть аккуратнее
     *     с порядком элементов
     * </p>
     * @param content  - содержимое шаблона
     */
    public void setContent(Collection<FlexBase> content){
        // Elements are copied into the template's own list. Passing this template's own
        // getContent() clears that list before the copy and leaves it empty.
        if (content == null)
            content = Collections.emptyList();
        this.content.clear();
        this.content.addAll(content);
        describer = null;
    }

    /**
     * Заполняет поле {@link #contentString} содержимым коллекции {@link #content} перед
     * записью шаблона в базу.
     */
    public void prepareToSave(){
        // Serializes the whole template, not only the content. completeLoad parses it back as a
        // Template and keeps only its content.
        contentString = Converter.toJSON(this);
    }
    /**
     *  Преобразует строку из {@link #contentString} в
     *  содержимое коллекции {@link #content}
     *  Сбрасывает значение {@link #contentString} в null
     */
    public void completeLoad(){
        // contentString must already hold the JSON read from the database.
        Template temp = Converter.fromJSON(Template.class, contentString);
        setContent(temp.getContent());
        // Drops the JSON copy, so only the content list holds the objects.
        clearCache();
    }

    public void clearCache(){
        contentString = null;
    }

    public List<FlexBase> getContent(){
        return content;
    }

    public void setLastUsed(long lastUsed){
        this.lastUsed = lastUsed;
    }
    public void setRules(ArrayList<TemplateRule> rules) {
        this.rules = rules;
    }
    public ArrayList<TemplateRule> getRules() {
        return this.rules;
    }

    // ############################### Paste methods ##############################################
    /*
        Вставка контента в определенное место шаблона(лист, заданый именами из пути)
     */

    /**
     * Вставить в конецс списка десериализованый тимплейт
     *
     * @param sourceTemplate десериализованный тимплейт
     * @throws BreakOperationException если шаг вставки тимплейта не увенчался успехом
     */
    public void pasteToTemplate(Template sourceTemplate) throws BreakOperationException {
        pasteToTemplate(sourceTemplate.getContent());
    }

    /**
     * Вставить в конецс списка содержимое переданного списка
     *
     * @param content содержимое тимплейта
     * @throws BreakOperationException если шаг вставки тимплейта
     *  не увенчался успехом
     */
    public void pasteToTemplate(List<FlexBase> content) throws BreakOperationException {
        // Appends after the last root object. An empty template has no last object, so the
        // content is placed at the start of the root list.
        if (getContent().isEmpty()) {
            pasteAfter(null, content, 0);
            return;
        }
        String lastFlexObjectId = getContent().get(getContent().size() - 1).getId();
        pasteToTemplate(new String[]{lastFlexObjectId}, content, false);
    }

    /**
     * Вставить десериализованный тимплейт после объекта с идентификатором <paramref name="pathToID"/>
     *
     * @param pathToID       идентификаторы объектов, разделенные символом точки
     * @param sourceTemplate десериализованный тимплейт
     * @throws BreakOperationException если шаг вставки тимплейта не увенчался успехом
     */
    public void pasteToTemplate(final String pathToID, Template sourceTemplate) throws BreakOperationException {
        pasteToTemplate(pathToID, sourceTemplate, false);
    }

    /**
     * <p>
     * Вставить десериализованный тимплейт после объекта с идентификатором <paramref name="pathToID"/>
     * </p><p>
     * Для вставки внутри папки можно воспользоваться: pasteToTemplate("1.2.33.6.28", content, <paramref name="insertInside"/> = true)<br/>
     *     В этом случае вставка объектов произойдет внутри папки (если последний объект в строке адреса == папка).
     * </p>
     *
     * @param pathToID     адрес в виде представляет собой идентификаторы объектов, разделенных символом точки,
     *                     таким образом, к каждому последующему идентификатору должен быть вложен в предыдущий.
     * @param sourceTemplate десериализованный тимплейт
     * @param insertInside false - вставляет после объекта в конец строки адреса, иначе - внутрь
     */
    public void pasteToTemplate(final String pathToID, Template sourceTemplate, boolean insertInside) throws BreakOperationException{
        // The dot is escaped because split takes a regex. For example, "1.2.33" becomes ["1", "2",
        // "33"].
        String[] flexID = pathToID.split("\\.");
        pasteToTemplate(flexID, sourceTemplate, insertInside);
    }

    /**
     * <p>
     * Вставить тимплейт после объекта с идентификаторами, представленными в виде массива.
     * </p><p>
     * Для вставки внутри папки можно воспользоваться: pasteToTemplate(<paramref name="pathToID"/>, sourceTemplate, <paramref name="insertInside"/> =true)<br/>
     *     В этом случае вставка объектов произойдет внутри папки (если последний объект в строке адреса == папка).
     * </p>
     *
     * @param pathToID     массив идентификаторов объектов (от родительских к дочерним)
     * @param sourceTemplate десериализованный тимплейт
     * @param insertInside false - вставляет после объекта в конец строки адреса, иначе - внутрь
     * @throws BreakOperationException если шаг вставки тимплейта не увенчался успехом
     */
    public void pasteToTemplate(final String[] pathToID, final Template sourceTemplate, boolean insertInside)
                                                                    throws BreakOperationException {
        pasteToTemplate(pathToID, sourceTemplate.getContent(), insertInside);
    }

    /**
     * Вставить содержимое папки после объекта с идентификатором <paramref name="pathToID"/>
     *
     * @param pathToID идентификаторы объектов, разделенные символом точки
     * @param content  содержимое папки
     * @throws BreakOperationException если шаг вставки тимплейта не увенчался успехом
     */
    public void pasteToTemplate(final String pathToID, List<FlexBase> content) throws BreakOperationException {
        pasteToTemplate(pathToID, content, false);
    }

    /**
     * <p>
     * Вставить содержимое папки после объекта с идентификатором <paramref name="pathToID"/>
     * </p><p>
     * Для вставки внутри папки можно воспользоваться: pasteToTemplate("1.2.33.6.28", content, <paramref name="insertInside"/> = true)<br/>
     *     В этом случае вставка объектов произойдет внутри папки (если последний объект в строке адреса == папка).
     * </p>
     *
     * @param pathToID     адрес в виде представляет собой идентификаторы объектов, разделенных символом точки,
     *                     таким образом, к каждому последующему идентификатору должен быть вложен в предыдущий.
     * @param content содержимое папки
     * @param insertInside false - вставляет после объекта в конец строки адреса, иначе - внутрь
     * @throws BreakOperationException если шаг вставки тимплейта не увенчался успехом
     */
    public void pasteToTemplate(final String pathToID, List<FlexBase> content, boolean insertInside) throws BreakOperationException {
        String[] flexID = pathToID.split("\\.");
        pasteToTemplate(flexID, content, insertInside);
    }

    /**
     * <p>
     * Вставить содержимое тимплейта после объекта с идентификаторами, представленными в виде массива.
     * </p><p>
     * Для вставки внутри папки можно воспользоваться: pasteToTemplate(<paramref name="pathToID"/>, content, <paramref name="insertInside"/> =true)<br/>
     *     В этом случае вставка объектов произойдет внутри папки (если последний объект в строке адреса == папка).
     * </p>
     *
     * @param pathToID     массив идентификаторов объектов (от родительских к дочерним)
     * @param content содержимое папки
     * @param insertInside false - вставляет после объекта в конец строки адреса, иначе - внутрь
     * @throws BreakOperationException если шаг вставки тимплейта не увенчался успехом
     */
    public void pasteToTemplate(final String[] pathToID, final List<FlexBase> content, boolean insertInside)
                                                                throws BreakOperationException {
        describer = null;
        // A single id means the target sits in the root list.
        if (pathToID.length == 1) { // В корне надо поместить список
            int listForInsertIndex = lookForIndex(getContent(), pathToID[0]);
            if (insertInside) {
                // Inside mode adds the content to the end of the target container. Otherwise the
                // content goes right after the target.
                FlexBase flexBase = getContent().get(listForInsertIndex);
                if (!(flexBase instanceof FlexContainer)) {
                    throw new BreakOperationException("Can`t insert objects to not FlexContainer");
                }
                ((FlexContainer) flexBase).addAll(content);
            } else {
                // Null container makes pasteAfter insert into the root content list.
                pasteAfter(null, content, listForInsertIndex + 1);
            }
        } else { // по пути лежит лист,  в котором надо поместить контент
            // Walks every id except the last and returns the container that holds the last one.
            FlexContainer listForInsert = lookForObjectByPath(pathToID, getContent());
            String lastObjectId = pathToID[pathToID.length - 1];
            int listForInsertIndex = lookForIndex(listForInsert.getContent(), lastObjectId);
            if (insertInside) {
                FlexBase flexBase = listForInsert.getContent().get(listForInsertIndex);
                if (!(flexBase instanceof FlexContainer)) {
                    throw new BreakOperationException(String.format("Specified object '%s' is not FlexContainer", lastObjectId));
                }
                ((FlexContainer) flexBase).addAll(content);
            } else {
                pasteAfter(listForInsert, content, listForInsertIndex + 1);
            }
        }
    }

    /**
     * <p>
     * Вставляет всё содержимое в <paramref name="contentForInsert"/> в <paramref name="listForInsert"/>
     * на указанную позицию.
     * </p>
     *
     * @param listForInsert       куда следует добавить лист
     * @param contentForInsert    что следует добавить в контейнер
     * @param insertIndex         позиция элемента для вставки
     */
    protected void pasteAfter(FlexContainer listForInsert, List<FlexBase> contentForInsert, int insertIndex) {
        describer = null;
        // вставлять объекты нужно в обратном порядке, чтобы не нарушить исходный список
        for (int i = contentForInsert.size() - 1; i >= 0; i--) {
            // Each item goes to the same index, so reverse order keeps the original order. For
            // example, A, B, C at index 2: C goes in, then B pushes C down, then A, giving A, B,
            // C.
            FlexBase item = contentForInsert.get(i);

            if (listForInsert != null) {
                listForInsert.insert(insertIndex, item);
            } else {
                content.add(insertIndex, item);
            }
        }
    }

    /**
     * Возвращает позицию объекта в его контейнере.
     *
     * @param container контейнер элементов
     * @param id        идентификатор элемента
     * @return          позиция элемента
     * @throws BreakOperationException если элемент не найден
     */
    protected int lookForIndex(List<FlexBase> container, String id) throws BreakOperationException {
        // The first object with a matching id wins; later duplicates at this level are never
        // reached.
        for (int i = 0; i < container.size(); i++) {
            FlexBase flexBase = container.get(i);
            if (flexBase.getId().equals(id)) {
                return i;
            }
        }
        throw new BreakOperationException(String.format("Position for flex object id '%s' not found", id));
    }

    /**
     * <p>
     * Находит лист для вставки контечта в контенте шаблона.
     * </p><p>
     * Находит первый попавшийся лист для вставки контечта.
     * </p><p>
     * Данная функция будет не корректно работать, если в шаблоне двое объектов с одинаковыми Id
     * будут находиться в разных папках.
     * Причем, если при этом, на разных уровнях вложенности будутсодержаться папки с одинаковыми идентификаторами
     * поиск пойдет по первой попавшейся.
     * </p>
     */
    protected FlexContainer lookForObjectByPath(String[] pathToID, List<FlexBase> currentContent)
                                                        throws BreakOperationException {
        // Each level is searched only among the children of the previous match, and the walk
        // descends into the first matching id. A one-element path skips the loop and returns null.
        FlexContainer insertContainer = null;
        List<FlexBase>  desiredContent = currentContent;
        for (int i = 0; i < pathToID.length - 1; i++) { // Все что не конечное надо искать
            insertContainer = null;
            for (FlexBase flexBase : desiredContent) {
                if (flexBase.getId().equals(pathToID[i])) {
                    if (flexBase instanceof FlexContainer) {
                        insertContainer = (FlexContainer) flexBase;
                    } else {
                        // A non-container match aborts the walk; later siblings with the same id
                        // are not tried.
                        throw new BreakOperationException("Flex object can not contain list");
                    }
                    desiredContent = insertContainer.getContent();
                    break;
                }
            }
            if (insertContainer == null) {
                throw new BreakOperationException(String.format("Flex object id:'%s' not found", pathToID[i]));
            }
        }
            return insertContainer;
    }

    // ------------------------------------------------------------------------------------------------

    public void calculateDescriberState(){
        // Recomputes from zero and replaces any cached result.
        describer = new TemplateCompleteDescriber(0,0,0,0);
        fillDescriber(content, describer);
    }

    /**
     * A null template gets the shared empty describer. Otherwise the result is computed once and
     * then cached until the content is set or pasted.
     */
    public static TemplateDescriber getDescriber(Template source) {
        if (source == null)
            return EmptyTemplateDescriber;
        if (source.describer == null)
            source.calculateDescriberState();
        return source.describer;
    }
    /**
     * Not cached; each call recounts. Null folder content yields all zeros, which reads as
     * complete at 100%, unlike the empty describer.
     */
    public static TemplateDescriber getDescriber(FlexFolder folder) {
        TemplateCompleteDescriber res = new TemplateCompleteDescriber(0,0,0,0);
        if (folder.getContent() == null)
            return res;
        fillDescriber(folder.getContent(), res);
        return res;
    }

    private static void fillDescriber(List<FlexBase> c, TemplateCompleteDescriber describer) {
        if (c!= null) {
            for (FlexBase item : c) {
                // A non-editable folder is skipped together with everything inside it.
                if (!item.isEditAvailable())
                    continue;
                // SET items are only descended into, never counted. Every SET item must be a
                // FlexFolder and every other editable item a FlexValue, or the cast throws.
                if (item.getType() == FlexType.SET) {
                    fillDescriber(((FlexFolder)item).getContent(), describer);
                } else {
                    describer.all.countAll++;
                    if (item.isMandatory())
                        describer.mandatory.countAll++;
                    // то же для заполненности
                    FlexValue value = (FlexValue) item;
                    Object v = value.getValue();
                    // Filled means non-null with a non-empty string form; a single space counts as
                    // filled.
                    if (v != null && v.toString().length()>0) {
                        describer.all.countFilled++;
                        if (item.isMandatory())
                            describer.mandatory.countFilled++;
                    }
                }
            }
        }
    }

    @Override
    public String toString() {
        return Converter.toJSON(this);
    }

    @Override
    public int hashCode() {
        // equals compares id and hash, so equal templates get equal codes here.
        return hash.hashCode()*id.hashCode();
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Template))
            return false;
        Template t = (Template) o;
        return t.getTemplateId().equals(id) && t.getHash().equals(getHash());
    }

    @Override
    public boolean isEmpty() {
        // Only an exactly empty string counts here. The base version also treats null as empty.
        return "".equals(id) || "".equals(hash);
    }
}
