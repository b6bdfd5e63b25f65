package com.renletra.bean;

/**
 * The faces of the face panel: ids, names, and the duration of each frame in 33 ms ticks. Each
 * face has as many frames in assets/emotion.zip (entries "<id>_<n>.png") as it has durations.
 */
public class EmoData {

	public static String[] EmotionIdList = {"1", "2", "3", "4", "5", "6", "7", "8", "9", "10", "11", "12", "13", "14", "15", "16", "17", "18", "19", "20", "21", "22", "23", "24"};

	public static String[] EmotionNameList = {"smile", "grin", "laugh", "wink", "blush", "cool", "kiss", "love", "think", "wow", "sleepy", "cry", "sob", "angry", "sweat", "shy", "tongue", "yummy", "party", "clap", "thumbs", "ok", "wave", "hug"};

	public static int[][] EmotionDurations = {{4,4,4}, {4,4}, {4,4}, {4,4,4}, {4,4}, {4,4}, {4,4,4}, {4,4}, {4,4}, {4,4,4}, {4,4}, {4,4}, {4,4,4}, {4,4}, {4,4}, {4,4,4}, {4,4}, {4,4}, {4,4,4}, {4,4}, {4,4}, {4,4,4}, {4,4}, {4,4}};
}
