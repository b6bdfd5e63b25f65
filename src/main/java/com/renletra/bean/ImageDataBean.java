package com.renletra.bean;

/** One encoded image frame. */
public class ImageDataBean {
	public byte[] data;
}
