/*
 * Wraps a StorageDao for achievement strings and closes the database in a finally block after
 * every call, even when the call throws. Each DAO method reopens its own handle first, so one
 * store instance can still serve several calls in a row.
 */
package com.ralnovio.battleshipsworld.database;

import android.content.Context;

import java.util.ArrayList;

public class AchievementStore {
	private final StorageDao dao;

	public AchievementStore(final Context c) {
		dao = DaoFactory.createDao(c);
	}

	public void close() {
		dao.close();
	}

	public boolean hasAchievement(final String achievement) {
		try {
			return dao.hasAchievement(achievement);
		} finally {
			close();
		}		
	}

	public ArrayList<String> getAchievements() {
		try {
			return dao.getAchievements();
		} finally {
			close();
		}		
	}

	public void addAchievement(final String achievement) {
		try {
			dao.insertAchievement(achievement);
		} finally {
			close();
		}		
	}

	public void deleteAllAchievements() {
		try {
			dao.deleteAllAchievements();
		} finally {
			close();
		}
	}
}
