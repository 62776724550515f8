/*
 * Exposes one User to scripts as a Java object with getters, privilege and location queries, list
 * builders and a GPS trigger. The constructor compiles small script snippets in a throwaway
 * environment where this object is bound as usr. Those snippets add getSiteIds, getRegionIds,
 * getZoneIds and getWorkgroupNames, each of which calls the matching make...List method and copies
 * its Java array into a native script array. The providers and the GPS wrapper are injected
 * afterwards through setters. Because of that, the site, nearest-site and location features only
 * work once the providers they read have been set. release frees the GPS wrapper.
 */
package com.lanberix.streamline.co_js.wrapper;

import android.location.Location;

import com.lanberix.common.injector.DependencyInjector;
import com.lanberix.common.utils.apache.CollectionUtils;
import com.lanberix.streamline.co_core.COPredicates;
import com.lanberix.streamline.co_js.CurrentUserLocationProvider;
import com.lanberix.streamline.co_js.CurrentUserPrivilegeProvider;
import com.lanberix.streamline.core.controller.ConfigProvider;
import com.lanberix.streamline.core.controller.StreamlineResourceProvider;
import com.lanberix.streamline.core.controller.provider.ConfigProviderImpl;
import com.lanberix.streamline.core.model.Site;
import com.lanberix.streamline.core.model.User;
import com.lanberix.streamline.core.model.UserRegion;
import com.lanberix.streamline.core.model.UserZone;
import com.lanberix.streamline.core.model.WorkGroup;
import com.lanberix.streamline.domain.js.JSEnvironment;
import com.lanberix.streamline.js.JSAccurateGPSResult;
import com.lanberix.streamline.js.JSEnvironmentCore;
import com.lanberix.streamline.js.wrapper.ForceGPSWrapper;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.ImporterTopLevel;
import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.NativeJSON;
import org.mozilla.javascript.NativeObject;
import org.mozilla.javascript.ScriptRuntime;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.TopLevel;

@SuppressWarnings("unused")
public final class JSUserWrapper{
	
	/**
	 * Returned for latitude, longitude and altitude when no location provider is set, so a script
	 * cannot tell a missing provider from a real zero.
	 */
	public static final double EMPTY_COORDINATE = 0.;
	
	private User user;
	private CurrentUserLocationProvider currentUserLocationProvider;
	private CurrentUserPrivilegeProvider currentUserPrivilegeProvider;
	
	private StreamlineResourceProvider resourceProvider;
	
	private ForceGPSWrapper forceGPSWrapper;

	/**
	 * Builds a script array of plain objects holding id, name and alias, one per workgroup in list
	 * order, or an empty array when the user has no workgroups. It reads the current Rhino
	 * Context, so it is meant to be called from running script code. It creates a fresh top-level
	 * scope on each call so the objects get standard Object and Array prototypes.
	 */
	public Object getWorkgroups(){
		final List<WorkGroup> userWGs = user.getWorkGroups() != null ? user.getWorkGroups() : new ArrayList<WorkGroup>();
		Context context = Context.getCurrentContext();
		
		ImporterTopLevel scope = new ImporterTopLevel(context);
		TopLevel.Builtins scopeBuiltin = TopLevel.Builtins.Object; 
		
		// One function is shared by every item; calling item.toString() returns that item
		// serialised as JSON.
		BaseFunction toStringFunction = new BaseFunction(){
			public Object call(Context cx, Scriptable scope, Scriptable thisObj, Object[] args)
            {
                return NativeJSON.stringify(cx, scope, thisObj, null, null);
            }

            public int getLength()
            {
                return 0;
            }
        };
		ScriptRuntime.setFunctionProtoAndParent(toStringFunction, scope);
        // Locks the shared function so scripts cannot add properties to it and affect every item.
        toStringFunction.preventExtensions();
		
		Scriptable[] items = new Scriptable[userWGs.size()];
		for (int i = 0; i < items.length; i++) {
			NativeObject nObj = new NativeObject();
			ScriptRuntime.setBuiltinProtoAndParent(nObj, scope, scopeBuiltin);
			nObj.put("id", nObj, userWGs.get(i).id);
			nObj.put("name", nObj, userWGs.get(i).name);
			nObj.put("alias", nObj, userWGs.get(i).alias);
			
			// DONTENUM keeps toString out of property enumeration, so for-in loops and the JSON
			// output see only the three data fields.
			nObj.defineProperty("toString",toStringFunction,ScriptableObject.DONTENUM);
			
			items[i] = nObj;			
		}
		NativeArray result = new NativeArray(items);		
		ScriptRuntime.setBuiltinProtoAndParent(result, scope, TopLevel.Builtins.Array);
		
		return result;
	}
	
	/**
	 * Rejects a null user up front, since the getters dereference it without checks. The script
	 * functions are defined here, before any provider is set; they only reach the providers when a
	 * script calls them.
	 */
	public JSUserWrapper(final User user){
		if(user == null){
			throw new NullPointerException("User can not be null");
		}
		
		this.user = user;
		defineJSFunctions();
	}
	
	public void setCurrentUserLocationProvider(CurrentUserLocationProvider currentUserLocationProvider){
		this.currentUserLocationProvider = currentUserLocationProvider;
	}
	
	public void setCurrentUserPrivilegeProvider(CurrentUserPrivilegeProvider currentUserPrivilegeProvider){
		this.currentUserPrivilegeProvider = currentUserPrivilegeProvider;
	}
	
	public CurrentUserPrivilegeProvider getCurrentUserPrivilegeProvider(){
		return currentUserPrivilegeProvider;
	}
	
	public void setResourceProvider(StreamlineResourceProvider resourceProvider) {
		this.resourceProvider = resourceProvider;
	}

	public CurrentUserLocationProvider getCurrentUserLocationProvider(){
		return currentUserLocationProvider;
	}

	public StreamlineResourceProvider getResourceProvider() {
		return resourceProvider;
	}
	
	/**
	 * 
	 * @return an ID of the User
	 */
	public int getId() {
		return user.getId();
	}
	
	public boolean isBelongsToWorkgroup(Integer groupID){
		// A null id returns false without consulting the user.
		return groupID != null && user.isBelongsToWorkGroup(groupID);
	}
	
	public boolean isBelongsToWorkgroupByName(String name){
		return user.isBelongsToWorkgroupByName(name);
	}
	
	public boolean isBelongsToWorkgroupByAlias(String alias){
		return user.isBelongsToWorkgroupByAlias(alias);
	}
	
	public String getEmail(){
		return user.getEmail();
	}
	
	public String getFullName(){
		return user.getFullName();
	}
	
	public String getRoleName(){
		return user.getRole().getName();
	}
	
	/**
	 * @return True if curren user has at least read access, otherwise - false 
	 */
	public boolean canAtLeastRead(){
		// Each of the three privilege checks also answers false while no privilege provider is
		// set.
		return currentUserPrivilegeProvider != null && currentUserPrivilegeProvider.canAtLeastRead();
	}
	
	/**
	 * @return True if curren user has at least write access, otherwise - false 
	 */
	public boolean canAtLeastWrite(){
		return currentUserPrivilegeProvider != null && currentUserPrivilegeProvider.canAtLeastWrite();
	}
	
	/**
	 * @return True if curren user has admin priveleges, otherwise - false 
	 */
	public boolean isAdmin(){
		return currentUserPrivilegeProvider != null && currentUserPrivilegeProvider.isAdmin();
	}
	
	public double getActualLatitude(){
		return currentUserLocationProvider != null ? currentUserLocationProvider.getLatitude() : EMPTY_COORDINATE;
	}
	
	public double getActualLongitude(){
		return currentUserLocationProvider != null ? currentUserLocationProvider.getLongitude() : EMPTY_COORDINATE;
	}
	
	public double getActualAltitude(){
		return currentUserLocationProvider != null ? currentUserLocationProvider.getAltitude() : EMPTY_COORDINATE;
	}
	
	public String getRoleLevelName(){
		// Same value as getRoleName.
		return getRoleName();
	}
	
	public String getLogin(){
		return user.getLogin();
	}
	
	public String getLocale(){
		// Reports the device's default locale, not a setting stored on the user.
		return Locale.getDefault().toString();
	}
	
	public int[] makeSiteIdsList(){
		// Requires resourceProvider to be set. The ids come from the provider for the user's
		// server and are unboxed into a primitive array for the script side.
		List<Integer> siteIds = resourceProvider.getSiteIds(user.getServer());
		int[] result = new int[siteIds.size()];
		for (int i = 0; i < siteIds.size(); i++) {
			result[i] = siteIds.get(i);
		}
		return result;
	}
	
	public int getNearestSiteId(){
		// Requires both the location and resource providers; returns -1 when the server has no
		// sites.
		final Location userLocation = currentUserLocationProvider.getLocation();
		List<Site> siteIds = resourceProvider.getSites(user.getServer());
		
		return findNearestSiteId(userLocation, siteIds);
	}
	
	/**
	 * Linear scan using Location.distanceTo, which measures in metres. The strict comparison keeps
	 * the first site on a tie, so two sites both 120 metres away return the earlier one's id. An
	 * empty list leaves the result at -1.
	 */
	private int findNearestSiteId(final Location userLocation, final Iterable<Site> sites){
		double minDistance = Double.MAX_VALUE;
		int nearestSiteId = -1;
		for(Site site : sites){
			double distance = userLocation.distanceTo(site.getLocationPoint().getLocation());
			if(distance < minDistance){
				minDistance = distance;
				nearestSiteId = site.getId();
			}
		}
		return nearestSiteId;
	}
	
	public int[] makeRegionIdsList(){
		final ArrayList<UserRegion> regions = user.getRegions();
		// A null or empty region list gives an empty array; zones below follow the same pattern.
		if(regions == null || regions.isEmpty()){
			return new int[]{};
		}
		int[] result = new int[regions.size()];
		for (int i = 0; i < regions.size(); i++) {
			result[i] = regions.get(i).id;
		}
		return result;
	}
	
	public int[] makeZoneIdsList(){
		final ArrayList<UserZone> zones = user.getZones();
		if(zones == null || zones.isEmpty()){
			return new int[]{};
		}
		int[] result = new int[zones.size()];
		for (int i = 0; i < zones.size(); i++) {
			result[i] = zones.get(i).id;
		}
		return result;
	}
	
	public String[] makeWorkGroupNamesList(){
		if(user.getWorkGroups() == null){
			return new String[]{};
		}

		// Works on a copy because CollectionUtils.filter removes rejected entries in place, which
		// would otherwise shrink the user's own workgroup list. Only the names of entries the
		// predicate accepts are returned.
		ArrayList<WorkGroup> workGroups = new ArrayList<WorkGroup>(user.getWorkGroups());
		CollectionUtils.filter(workGroups, COPredicates.notEmptyWorkGroupName());
		
		if(workGroups.isEmpty()){
			return new String[]{};
		}
		String[] result = new String[workGroups.size()];
		for (int i = 0; i < workGroups.size(); i++) {
			result[i] = workGroups.get(i).name;
		}
		return result;
	}
	
	/**
	 * Makes list of all user workgroups.
	 * @return workgroups
	 */
	public String[] makeWorkGroupsList(){
		// Unlike makeWorkGroupNamesList, nothing is filtered out, and each entry is the
		// workgroup's toString text.
		if(user.getWorkGroups() == null){
			return new String[]{};
		}
		
		ArrayList<WorkGroup> workGroups = new ArrayList<WorkGroup>(user.getWorkGroups());
		if(workGroups.isEmpty()){
			return new String[]{};
		}
		String[] result = new String[workGroups.size()];
		for (int i = 0; i < workGroups.size(); i++) {
			result[i] = workGroups.get(i).toString();
		}
		return result;
	}
	
	public void defineForceGPSWrapper(ForceGPSWrapper wrapper){
		// forceGPSData returns null until a wrapper is set here.
		forceGPSWrapper = wrapper;
	}
	
	public JSAccurateGPSResult forceGPSData(){
		// Passes an empty object, so every setting takes its fallback.
		return forceGPSData(new NativeObject());
	}
	
	/**
	 * Script numbers reach Java as Double, so only Double values override a setting; anything
	 * else, including a missing key, falls back to configuration. Doubles are truncated, so 7.9
	 * becomes 7.
	 */
	public JSAccurateGPSResult forceGPSData(NativeObject params){
		if(forceGPSWrapper == null){
			return null;
		}
		
		ConfigProvider configProvider = DependencyInjector.getInstance(ConfigProviderImpl.class);		
		
		final int accurateGpsUpdateTime;
		final Object accurateGpsUpdateTimeObj = params.get("accurateGpsUpdateTime");
		if(accurateGpsUpdateTimeObj instanceof Double){
			accurateGpsUpdateTime = ((Double)accurateGpsUpdateTimeObj).intValue();
		}else{
			accurateGpsUpdateTime = configProvider.getIntBy("gps_coordinates_age_accurate", 5);
		}
		
		final int accurateGpsDistance;
		final Object accurateGpsDistanceObj = params.get("accurateGpsDistance");
		if(accurateGpsDistanceObj instanceof Double){
			accurateGpsDistance = ((Double)accurateGpsDistanceObj).intValue();
		}else{
			accurateGpsDistance = configProvider.getIntBy("accuracy_of_positioning_accurate", 0);
		}
		
		final int allowedAccuracy;
		final Object allowedAccuracyObj = params.get("allowedAccuracy");
		if(allowedAccuracyObj instanceof Double){
			allowedAccuracy = ((Double)allowedAccuracyObj).intValue();
		}else{
			allowedAccuracy = configProvider.getIntBy("allowed_accuracy", 100);
		}
		
		final int coordinateSearchTime;
		final Object coordinateSearchTimeObj = params.get("coordinateSearchTime");
		if(coordinateSearchTimeObj instanceof Double){
			coordinateSearchTime = ((Double)coordinateSearchTimeObj).intValue();
		}else{
			// This setting has no configuration key and falls back to a fixed 60.
			coordinateSearchTime = 60;
		}
		
		final boolean canManual;
		final Object canManualObj = params.get("canManual");
		if(canManualObj instanceof Boolean){
			// Only a real Boolean is used; any other value, including a truthy number, leaves
			// canManual false.
			canManual = (Boolean)canManualObj;
		}else{
			canManual = false;
		}
		
		
		
		return forceGPSWrapper.forceGPS(accurateGpsUpdateTime, accurateGpsDistance, allowedAccuracy, coordinateSearchTime, canManual);
	}
	
	/**
	 * The environment is released once the four snippets are compiled. Each snippet only assigns
	 * one property of usr, so their order does not matter.
	 */
	private void defineJSFunctions(){		
		final JSEnvironment tinyEnv = new JSEnvironmentCore.Builder("")
			.insertJSField("usr", this)
			.buildEnvironment();
		
		defineGetRegionIds(tinyEnv);
		defineGetZoneIds(tinyEnv);
		defineGetSiteIds(tinyEnv);
		defineGetWorkgroupNamesMethod(tinyEnv);
		
		tinyEnv.release();
	}
	
	private void defineGetSiteIds(JSEnvironment environment){
		// Copies the Java int array into a native script Array so callers get ordinary array
		// behaviour; the region and zone snippets repeat this pattern.
		final String siteIdsFunction = "usr.getSiteIds = function(args){ var ids = usr.makeSiteIdsList(); var result = new Array(); var i; for(i = 0; i < ids.length; i++) { result.push(ids[i]); } return result;}";
		environment.compileScript(siteIdsFunction);
	}
	
	private void defineGetRegionIds(JSEnvironment environment){
		final String getRegionIdsFunction = "usr.getRegionIds = function(args){ var ids = usr.makeRegionIdsList(); var result = new Array(); var i; for(i = 0; i < ids.length; i++) { result.push(ids[i]); } return result;}";
		environment.compileScript(getRegionIdsFunction);
	}
	
	private void defineGetZoneIds(JSEnvironment environment){
		final String getZoneIdsFunction = "usr.getZoneIds = function(args){ var ids = usr.makeZoneIdsList(); var result = new Array(); var i; for(i = 0; i < ids.length; i++) { result.push(ids[i]); } return result;}";
		environment.compileScript(getZoneIdsFunction);
	}
	
	private void defineGetWorkgroupNamesMethod(JSEnvironment environment){
		// new String(...).valueOf() turns each Java string into a primitive script string, so
		// typeof and === behave as they do for script string literals.
		final String getWorkgroupNamesFunction = "usr.getWorkgroupNames = function(args) { var names = usr.makeWorkGroupNamesList(); var result = new Array(); var i; for(i = 0; i < names.length; i++) { result.push(new String(names[i]).valueOf()); } return result;}";
		environment.compileScript(getWorkgroupNamesFunction);
	}
	
	public void release(){
		// Nulls the wrapper after releasing it, so a second call does nothing and later
		// forceGPSData calls return null.
		if(forceGPSWrapper != null){
			forceGPSWrapper.release();
			forceGPSWrapper = null;
		}
	}
	
	/**
	 * These four fields share their names with the properties the constructor's snippets assign
	 * through usr.
	 */
	public Object getSiteIds;
	public Object getRegionIds;
	public Object getZoneIds;
	public Object getWorkgroupNames;
}
