/*
 * Keeps three in-memory lists, of races, rallies and regularity rallies. Each list offers the same
 * get, add, update-or-create, delete and clear operations. The getters hand out the live lists, so
 * changes made by callers alter this watch directly.
 */
package com.fenriro.b55.entities;

import java.util.ArrayList;

public class Watch {

	private ArrayList<Race> mRaces = new ArrayList<>();
	private ArrayList<Rally> mRallies = new ArrayList<>();
	private ArrayList<RegRally> mRegRallies = new ArrayList<>();

	public ArrayList<Race> getRaces() {
		return mRaces;
	}

	public void addRace(final Race race) {
		this.mRaces.add(race);
	}

	/**
	 * On an empty list the position is ignored and the race is appended. Otherwise set() replaces
	 * the item at position, so position must be from 0 to size-1 or an IndexOutOfBoundsException
	 * is thrown.
	 */
	public void updateOrCreateRace(final int position, final Race race) {
		if (mRaces.size() == 0) {
			this.mRaces.add(race);
		} else {
			this.mRaces.set(position, race);
		}
	}

	/**
	 * Removing by index shifts later races down one place, so stored positions past this one
	 * become stale.
	 */
	public void deleteRace(final int position) {
		this.mRaces.remove(position);
	}

	public void clearRace() {
		this.mRaces.clear();
	}

	public ArrayList<Rally> getRallies() {
		return mRallies;
	}

	public void addRally(final Rally rally) {
		this.mRallies.add(rally);
	}

	/**
	 * Same rule as updateOrCreateRace: append when empty, otherwise replace at a valid position.
	 */
	public void updateOrCreateRally(final int position, final Rally rally) {
		if (mRallies.size() == 0) {
			this.mRallies.add(rally);
		} else {
			this.mRallies.set(position, rally);
		}
	}

	public void deleteRally(final int position) {
		this.mRallies.remove(position);
	}

	public void clearRally() {
		this.mRallies.clear();
	}

	public ArrayList<RegRally> getRegRallies() {
		return mRegRallies;
	}

	public void addRegRally(final RegRally rally) {
		this.mRegRallies.add(rally);
	}

	/**
	 * Same rule again, this time applied to the regularity rally list.
	 */
	public void updateOrCreateRegRally(final int position, final RegRally regRally) {
		if (mRegRallies.size() == 0) {
			this.mRegRallies.add(regRally);
		} else {
			this.mRegRallies.set(position, regRally);
		}
	}

	/**
	 * Later items shift down one place after removal, just as in the race list.
	 */
	public void deleteRegRally(final int position) {
		this.mRegRallies.remove(position);
	}

	public void clearRegRally() {
		this.mRegRallies.clear();
	}
}
