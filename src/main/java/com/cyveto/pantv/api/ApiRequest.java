package com.cyveto.pantv.api;

/**
 * Base of the file-system calls (/cfi/fs/*). They need the session like any AuthPostRequest and
 * add their keys in buildParams(), super first.
 */
public class ApiRequest extends AuthPostRequest {
}
