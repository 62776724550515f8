/*
 * Reflection-based field injection around one process-wide registry of instances keyed by class.
 * injectDependency walks an object's class and each superclass below Object, and for every
 * @Dependency field it takes the registered instance for the key type or builds a new one with the
 * no-arg constructor. Newly built instances are injected the same way before they are returned,
 * and @Global types are registered on first creation so later lookups reuse them. All static
 * helpers act on the same shared map.
 */
package com.lanberix.common.injector;

import com.lanberix.common.log.LoggerFactory;
import com.lanberix.streamline.domain.Logger;

import java.lang.annotation.Annotation;
import java.lang.reflect.AnnotatedElement;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

public class DependencyInjector {

    private static final DependencyInjector injector = new DependencyInjector();

    private static final Class<Dependency> ANNOTATION_INJECT = Dependency.class;
    private static final Class<Global> ANNOTATION_SINGLETON = Global.class;

    private final Map<Class, Object> singletons = new HashMap<Class, Object>(40);

    private DependencyInjector(){
    }

    /**
     * Overwrites any instance already stored for type; this is how interface or abstract types,
     * which newInstance cannot build, become injectable.
     */
    public static void putSingleton(Class type, Object singleton){
        injector.putOutboxDependency(type, singleton);
    }

    public static void clear(){
        injector.singletons.clear();
    }

    public static Map<Class, Object> currentSingletons(){
        return injector.singletons;
    }

    public static boolean containsSingleton(Class type){
        return currentSingletons().containsKey(type);
    }

    protected final void putOutboxDependency(Class type, Object instance){
        singletons.put(type, instance);
    }

    public static <T> void injectDependency(T userInstance) {
        try {
            injector.inject(userInstance);
        } catch (Exception e) {
            e.printStackTrace();
            throw new IllegalStateException(String.format(
                "Attempt inject dependency to object '%s' finished with error: %s",
                userInstance.getClass().getSimpleName(),
                e.getMessage()
            ));
        }
    }

    protected final <T> void inject(T userInstance) throws IllegalAccessException, InstantiationException {
        Class userClass = userInstance.getClass();

        fillAllDependency(userInstance, userClass);

        // Starts from the direct superclass and stops once Object is reached, so fields declared
        // in base classes, private ones included, are filled too.
        while( !(userClass = userClass.getSuperclass()).equals(Object.class) ){
            fillAllDependency(userInstance, userClass);
        }
    }

    protected final <T> void fillAllDependency(T userInstance, Class userClass) throws IllegalAccessException, InstantiationException {
        Field[] declaredFields = userClass.getDeclaredFields();

        for(Field dependencyField : declaredFields){
            if(hasInjectAnnotation(dependencyField)){
                dependencyField.setAccessible(true);

                Class typeDependency = getClassForInject(dependencyField);
                Object instance = takeInstance(typeDependency);

                dependencyField.set(userInstance, instance);
            }
        }
    }

    protected final Class getClassForInject(Field dependencyField){
        Dependency annotation = dependencyField.getAnnotation(ANNOTATION_INJECT);
        // Example: a field declared as Service with type = ServiceImpl.class is looked up as
        // ServiceImpl; with no type given it is looked up as Service.
        Class classType = annotation.type().equals(Object.class)
            ? dependencyField.getType()
            : annotation.type();
        return classType;
    }

    public static <T> T getInstance(Class<T> type){
        try {
            return injector.takeInstance(type);
        } catch (Exception e) {
            // Logging failures, for example before LoggerFactory.init has created the logger, are
            // swallowed so the IllegalStateException below still surfaces.
            try {
                Logger log = LoggerFactory.getLogger(DependencyInjector.class);
                log.toError(e);
            } catch (Exception ignore) {

            }
            throw new IllegalStateException(String.format(
                "Cannot create instance '%s': %s",
                type.getSimpleName(),
                e.getMessage()
            ));
        }
    }

    protected final <T> T takeInstance(Class<T> type) throws IllegalAccessException, InstantiationException {
        T instance;
        if(singletons.containsKey(type)){
            instance = (T) singletons.get(type);
        }else{
            instance = makeNewInstance(type);
        }
        return instance;
    }

    protected final <T> T makeNewInstance(Class<T> type) throws IllegalAccessException, InstantiationException {
        // Requires an accessible no-arg constructor; interfaces and abstract classes fail here
        // with InstantiationException unless they were registered first.
        T instance = type.newInstance();

        // Registering before inject means that a @Global type reached again while its own fields
        // are being filled gets this same instance instead of a second one.
        if(hasGlobalAnnotation(type) && !singletons.containsKey(type)){
            singletons.put(type, instance);
        }

        inject(instance);

        return instance;
    }

    protected boolean hasGlobalAnnotation(final AnnotatedElement cl){
        return hasAnnotation(cl, ANNOTATION_SINGLETON);
    }

    protected boolean hasInjectAnnotation(final AnnotatedElement cl){
        return hasAnnotation(cl, ANNOTATION_INJECT);
    }

    protected boolean hasAnnotation(final AnnotatedElement object, final Class annotation){
        Annotation[] annotations = object.getAnnotations();
        for(Annotation item : annotations){
            if (item.annotationType().equals(annotation)) return true;
        }
        return false;
    }
}
