// Stand-in for crystalrangeseekbar's com.crystal.crystalrangeseekbar.interfaces.OnSeekbarChangeListener
// (served by no registry here): told the bar's value whenever it changes.
package com.crystal.crystalrangeseekbar.interfaces;

public interface OnSeekbarChangeListener {
    void valueChanged(Number value);
}
