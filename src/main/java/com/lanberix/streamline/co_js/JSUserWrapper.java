/*
 * Exposes one User to scripts: identity, role, workgroup, region, zone and site data, plus
 * location, privilege and forced-GPS queries. The constructor compiles small scripts in a
 * throwaway JS environment where this object is bound as "usr". Each script assigns a function to
 * one of the public Object fields, and that function copies the int[] or String[] from the
 * matching make...List method into a JS array. Location, privilege and site data come from
 * providers set after construction. The privilege checks and coordinate getters fall back to false
 * or 0.0 when their provider is missing, while getNearestSiteId and makeSiteIdsList use theirs
 * without a check.
 */
package com.lanberix.streamline.co_js;

import android.location.Location;

import com.lanberix.common.injector.DependencyInjector;
import com.lanberix.common.utils.apache.CollectionUtils;
import com.lanberix.streamline.co_core.COPredicates;
import com.lanberix.streamline.core.controller.ConfigProvider;
import com.lanberix.streamline.core.controller.StreamlineResourceProvider;
import com.lanberix.streamline.core.controller.provider.ConfigProviderImpl;
import com.lanberix.streamline.core.model.Site;
import com.lanberix.streamline.core.model.User;
import com.lanberix.streamline.core.model.UserRegion;
import com.lanberix.streamline.core.model.UserZone;
import com.lanberix.streamline.core.model.WorkGroup;
import com.lanberix.streamline.domain.js.JSEnvironment;
import com.lanberix.streamline.js.ForceGPSWrapper;
import com.lanberix.streamline.js.JSAccurateGPSResult;
import com.lanberix.streamline.js.JSEnvironmentCore;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.ImporterTopLevel;
import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.NativeJSON;
import org.mozilla.javascript.NativeObject;
import org.mozilla.javascript.ScriptRuntime;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.TopLevel;

public final class JSUserWrapper {

	private User user;
	/**
	 * Returned by the coordinate getters when no location provider is set. It cannot be told apart
	 * from a real reading of 0.
	 */
	public static final double EMPTY_COORDINATE = 0.0D;
	private CurrentUserLocationProvider currentUserLocationProvider;
	private CurrentUserPrivilegeProvider currentUserPrivilegeProvider;
	private ForceGPSWrapper forceGPSWrapper;
	private StreamlineResourceProvider resourceProvider;
	/**
	 * Receive the script functions assigned by "usr.getRegionIds = ..." and the matching scripts
	 * in defineJSFunctions. They stay null if those scripts did not run.
	 */
	public Object getRegionIds;
	public Object getSiteIds;
	public Object getWorkgroupNames;
	public Object getZoneIds;

	/**
	 * Copies the Java int[] element by element into a new JS Array, so scripts get a native array
	 * rather than a wrapped Java one.
	 */
	private void defineGetRegionIds(final JSEnvironment jsEnvironment) {
		final String getRegionIdsScr = "usr.getRegionIds = function(args){ var ids = usr.makeRegionIdsList(); var result = new Array(); var i; for(i = 0; i < ids.length; i++) { result.push(ids[i]); } return result;}";
		jsEnvironment.compileScript(getRegionIdsScr);
	}

	private void defineGetSiteIds(final JSEnvironment jsEnvironment) {
		final String getSiteIdsScr = "usr.getSiteIds = function(args){ var ids = usr.makeSiteIdsList(); var result = new Array(); var i; for(i = 0; i < ids.length; i++) { result.push(ids[i]); } return result;}";
		jsEnvironment.compileScript(getSiteIdsScr);
	}

	private void defineGetWorkgroupNamesMethod(final JSEnvironment jsEnvironment) {
		// new String(...).valueOf() turns each Java string into a primitive JS string before it is
		// pushed.
		jsEnvironment.compileScript("usr.getWorkgroupNames = function(args) { var names = usr.makeWorkGroupNamesList(); var result = new Array(); var i; for(i = 0; i < names.length; i++) { result.push(new String(names[i]).valueOf()); } return result;}");
	}

	private void defineGetZoneIds(JSEnvironment jsEnvironment) {
		final String getZoneIdsScr = "usr.getZoneIds = function(args){ var ids = usr.makeZoneIdsList(); var result = new Array(); var i; for(i = 0; i < ids.length; i++) { result.push(ids[i]); } return result;}";
		jsEnvironment.compileScript(getZoneIdsScr);
	}

	/**
	 * The environment is built with an empty argument and released once the four scripts are
	 * compiled. The functions they create are kept in this object's public fields.
	 */
	private void defineJSFunctions() {
		JSEnvironment jsEnvironment = new JSEnvironmentCore.Builder("").insertJSField("usr", this).buildEnvironment();
		defineGetRegionIds(jsEnvironment);
		defineGetZoneIds(jsEnvironment);
		defineGetSiteIds(jsEnvironment);
		defineGetWorkgroupNamesMethod(jsEnvironment);
		jsEnvironment.release();
	}

	/**
	 * Returns -1 when sites is empty. Because the comparison is strict, the first of several
	 * equally near sites wins. Distances come from Location.distanceTo, in metres.
	 */
	private int findNearestSiteId(Location location, Iterable<Site> sites) {
		double minV;
		int resp_id;
		minV = Double.MAX_VALUE;
		resp_id = -1;
		for (final Site currentSite : sites) {
			double thisV;
			thisV = location.distanceTo(currentSite.getLocationPoint().getLocation());
			if (thisV < minV) {
				minV = thisV;
				resp_id = currentSite.getId();
			}
		}
		return resp_id;
	}

	/**
	 * A null user fails at once with a NullPointerException, so every later user access can skip a
	 * null check.
	 */
	public JSUserWrapper(final User user) {
		Objects.requireNonNull(user, "User can not be null");
		this.user = user;
		defineJSFunctions();
	}

	public boolean canAtLeastRead() {
		return (currentUserPrivilegeProvider != null && currentUserPrivilegeProvider.canAtLeastRead());
	}

	public boolean canAtLeastWrite() {
		return (currentUserPrivilegeProvider != null && currentUserPrivilegeProvider.canAtLeastWrite());
	}

	public void defineForceGPSWrapper(ForceGPSWrapper wrapper) {
		forceGPSWrapper = wrapper;
	}

	/**
	 * An empty NativeObject makes every parameter take its default.
	 */
	public JSAccurateGPSResult forceGPSData() {
		return forceGPSData(new NativeObject());
	}

	/**
	 * JS numbers reach Java as Double, so only a Double overrides a default, truncated so that 7.9
	 * becomes 7; anything else, including a missing key, uses the config value or fixed default.
	 * For {accurateGpsUpdateTime: 10} the call uses 10, then the configured
	 * accuracy_of_positioning_accurate (default 0) and allowed_accuracy (default 100), then 60 and
	 * false. Returns null when no wrapper was set through defineForceGPSWrapper.
	 */
	public JSAccurateGPSResult forceGPSData(NativeObject obj) {
		if (forceGPSWrapper == null) return null;
		ConfigProvider configProvider = DependencyInjector.getInstance(ConfigProviderImpl.class);
		Object value = obj.get("accurateGpsUpdateTime");
		int accurateTime;
		if (value instanceof Double) accurateTime = ((Double) value).intValue();
		else accurateTime = configProvider.getIntBy("gps_coordinates_age_accurate", 5);
		value = obj.get("accurateGpsDistance");
		int accurateDistance;
		if (value instanceof Double) accurateDistance = ((Double) value).intValue();
		else accurateDistance = configProvider.getIntBy("accuracy_of_positioning_accurate", 0);
		value = obj.get("allowedAccuracy");
		int allowedAccuracy;
		if (value instanceof Double) allowedAccuracy = ((Double) value).intValue();
		else allowedAccuracy = configProvider.getIntBy("allowed_accuracy", 100);
		value = obj.get("coordinateSearchTime");
		int coordinateSearchTime;
		if (value instanceof Double) coordinateSearchTime = ((Double) value).intValue();
		else coordinateSearchTime = 60;
		value = obj.get("canManual");
		boolean canManual;
		if (value instanceof Boolean) canManual = ((Boolean) value).booleanValue();
		else canManual = false;
		return forceGPSWrapper.forceGPS(accurateTime, accurateDistance, allowedAccuracy, coordinateSearchTime, canManual);
	}

	public double getActualAltitude() {
		if (currentUserLocationProvider != null) {
			return currentUserLocationProvider.getAltitude();
		} else return EMPTY_COORDINATE;
	}

	public double getActualLatitude() {
		if (currentUserLocationProvider != null) {
			return currentUserLocationProvider.getLatitude();
		} else return EMPTY_COORDINATE;
	}

	public double getActualLongitude() {
		if (currentUserLocationProvider != null) {
			return currentUserLocationProvider.getLongitude();
		} else return EMPTY_COORDINATE;
	}

	public CurrentUserPrivilegeProvider getCurrentUserPrivilegeProvider() {
		return currentUserPrivilegeProvider;
	}

	public String getEmail() {
		return user.getEmail();
	}

	public String getFullName() {
		return user.getFullName();
	}

	public int getId() {
		return user.getId();
	}

	public String getLocale() {
		return Locale.getDefault().toString();
	}

	public String getLogin() {
		return user.getLogin();
	}

	/**
	 * Needs both the location provider and the resource provider to have been set. Returns -1 when
	 * the user's server has no sites.
	 */
	public int getNearestSiteId() {
		int resp_id;
		Location location;
		List<Site> sites;
		location = currentUserLocationProvider.getLocation();
		sites = resourceProvider.getSites(user.getServer());
		resp_id = findNearestSiteId(location, sites);
		return resp_id;
	}

	/**
	 * Gives the same value as getRoleName.
	 */
	public String getRoleLevelName() {
		return getRoleName();
	}

	public String getRoleName() {
		return user.getRole().getName();
	}

	/**
	 * Builds plain JS objects holding id, name and alias, in a new ImporterTopLevel created on the
	 * calling thread's current Context. A null workgroup list yields an empty array.
	 */
	public Object getWorkgroups() {
		NativeArray newNativeArray;
		NativeObject newNativeObject;
		BaseFunction toStringFunction;
		List<WorkGroup> workGroups;
		int workGroupsSize;
		int i;
		Scriptable[] scrArray;
		Context context;
		TopLevel scopeT;
		workGroups = user.getWorkGroups() != null ? user.getWorkGroups() : new ArrayList<WorkGroup>();
		context = Context.getCurrentContext();
		scopeT = new ImporterTopLevel(context);
		// toString() of each work group object returns its JSON form
		toStringFunction = new BaseFunction() {
			@Override
			public Object call(Context context, Scriptable scope, Scriptable thisObj, Object[] args) {
				return NativeJSON.stringify(context, scope, thisObj, null, null);
			}

			@Override
			public int getLength() {
				return 0;
			}
		};
		// The one shared function gets Function's prototype and this scope as its parent.
		// preventExtensions then stops scripts from adding properties to it.
		ScriptRuntime.setFunctionProtoAndParent(toStringFunction, scopeT);
		toStringFunction.preventExtensions();
		workGroupsSize = workGroups.size();
		i = 0;
		scrArray = new Scriptable[workGroupsSize];
		while (i < workGroupsSize) {
			newNativeObject = new NativeObject();
			ScriptRuntime.setBuiltinProtoAndParent(newNativeObject, scopeT, TopLevel.Builtins.Object);
			newNativeObject.put("id", newNativeObject, workGroups.get(i).id);
			newNativeObject.put("name", newNativeObject, workGroups.get(i).name);
			newNativeObject.put("alias", newNativeObject, workGroups.get(i).alias);
			// Attribute 2 is DONTENUM, so toString is skipped when JSON.stringify enumerates the
			// object. Each object therefore serialises as just id, name and alias.
			newNativeObject.defineProperty("toString", toStringFunction, 2);
			scrArray[i++] = newNativeObject;
		}
		newNativeArray = new NativeArray(scrArray);
		ScriptRuntime.setBuiltinProtoAndParent(newNativeArray, scopeT, TopLevel.Builtins.Array);
		return newNativeArray;
	}

	public boolean isAdmin() {
		return (currentUserPrivilegeProvider != null && currentUserPrivilegeProvider.isAdmin());
	}

	/**
	 * A null id gives false without consulting the user.
	 */
	public boolean isBelongsToWorkgroup(Integer id) {
		return (id != null && user.isBelongsToWorkGroup(id));
	}

	public boolean isBelongsToWorkgroupByAlias(String alias) {
		return user.isBelongsToWorkgroupByAlias(alias);
	}

	public boolean isBelongsToWorkgroupByName(String name) {
		return user.isBelongsToWorkgroupByName(name);
	}

	/**
	 * A null or empty region list gives an empty array.
	 */
	public int[] makeRegionIdsList() {
		int i = 0;
		ArrayList<UserRegion> regions = user.getRegions();
		if (regions != null && !regions.isEmpty()) {
			int res[] = new int[regions.size()];
			while (i < regions.size()) {
				res[i] = regions.get(i).id;
				i += 1;
			}
			return res;
		} else return new int[0];
	}

	public int[] makeSiteIdsList() {
		final List<Integer> siteIds;
		// Needs the resource provider to have been set.
		siteIds = resourceProvider.getSiteIds(user.getServer());
		final int[] array = new int[siteIds.size()];
		for (int i = 0; i < siteIds.size(); i++) {
			array[i] = siteIds.get(i);
		}
		return array;
	}

	public String[] makeWorkGroupNamesList() {
		String[] result;
		int i;
		ArrayList<WorkGroup> wgs = user.getWorkGroups();
		if (wgs == null) {
			return new String[0];
		}
		// Filtering runs on a copy, so the user's own list is not handed to filter. Workgroups
		// rejected by COPredicates.notEmptyWorkGroupName are dropped, and if none remain an empty
		// array is returned.
		List<WorkGroup> workgroups = new ArrayList<WorkGroup>(user.getWorkGroups());
		CollectionUtils.filter(workgroups, COPredicates.notEmptyWorkGroupName());
		if (workgroups.isEmpty()) return new String[0];
		result = new String[workgroups.size()];
		i = 0;
		while (i < workgroups.size()) {
			result[i] = workgroups.get(i).name;
			i += 1;
		}
		return result;
	}

	public String[] makeWorkGroupsList() {
		String[] result;
		int i;
		ArrayList<WorkGroup> wgs = user.getWorkGroups();
		if (wgs == null) {
			return new String[0];
		}
		List<WorkGroup> workgroups = new ArrayList<WorkGroup>(user.getWorkGroups());
		if (workgroups.isEmpty()) return new String[0];
		result = new String[workgroups.size()];
		i = 0;
		while (i < workgroups.size()) {
			// Unlike makeWorkGroupNamesList, nothing is filtered here, and each entry is
			// WorkGroup.toString().
			result[i] = workgroups.get(i).toString();
			i += 1;
		}
		return result;
	}

	public int[] makeZoneIdsList() {
		int i = 0;
		ArrayList<UserZone> zones = user.getZones();
		if (zones != null && !zones.isEmpty()) {
			int res[] = new int[zones.size()];
			while (i < zones.size()) {
				res[i] = zones.get(i).id;
				i += 1;
			}
			return res;
		} else return new int[0];
	}

	/**
	 * Providers can be set or replaced at any time. Passing null turns the privilege checks to
	 * false and the coordinates to 0.0.
	 */
	public void setCurrentUserLocationProvider(CurrentUserLocationProvider provider) {
		currentUserLocationProvider = provider;
	}

	public void setCurrentUserPrivilegeProvider(CurrentUserPrivilegeProvider provider) {
		currentUserPrivilegeProvider = provider;
	}

	public void setResourceProvider(StreamlineResourceProvider provider) {
		resourceProvider = provider;
	}

}
