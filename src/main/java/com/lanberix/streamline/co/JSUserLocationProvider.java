/*
 * Supplies the current user's position to scripts by reading the positions repository on every
 * call. getLocation converts the whole actual position through LocationMapper, while each
 * coordinate getter fetches the actual position again. So latitude, longitude and altitude read in
 * separate calls may come from different updates of the repository.
 */
package com.lanberix.streamline.co;

import android.location.Location;

import com.lanberix.streamline.co_core.mapper.LocationMapper;
import com.lanberix.streamline.co_js.CurrentUserLocationProvider;
import com.lanberix.streamline.domain.repository.position.PositionsRepository;

public class JSUserLocationProvider implements CurrentUserLocationProvider {

    private PositionsRepository positionsRepository;

    public JSUserLocationProvider(PositionsRepository repository) {
        positionsRepository = repository;
    }

    @Override
    public Location getLocation() {
        return LocationMapper.INSTANCE.fromPosition(positionsRepository.getActualPosition());
    }

    @Override
    public double getLatitude() {
        return positionsRepository.getActualPosition().getLatitude();
    }

    @Override
    public double getLongitude() {
        return positionsRepository.getActualPosition().getLongitude();
    }

    @Override
    public double getAltitude() {
        return positionsRepository.getActualPosition().getAltitude();
    }
}
