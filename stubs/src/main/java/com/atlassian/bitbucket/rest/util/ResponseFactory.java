// Stand-in for the host's Java API: REST response builders.
package com.atlassian.bitbucket.rest.util;

import javax.ws.rs.core.Response;

public class ResponseFactory {
    public static Response.ResponseBuilder status(Response.Status status) { return Response.status(status); }
}
