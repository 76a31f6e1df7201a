package ixdetec.tabs.com.iotapplication.cloud.activity;

import c.b.c.m;

import i.d_2;

/**
 * Declares no fields or methods of its own.
 */
class ResponseHandler implements d_2<m> {
}
