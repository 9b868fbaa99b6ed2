/*
 * Retrofit declaration of a DELETE on a huddle's members path that carries the member list as a
 * body and emits a UsersResponse through an Observable; the caller supplies the token and content
 * headers on each call.
 */
package com.valdedex.gameon.net.huddle;

import com.valdedex.gameon.net.user.UsersResponse;

import java.util.List;

import retrofit2.http.Body;
import retrofit2.http.HTTP;
import retrofit2.http.Header;
import retrofit2.http.Path;

import rx.Observable;

public interface DeleteHuddleMembersInterface {

    static final String TAG = DeleteHuddleMembersInterface.class.getSimpleName();

    @HTTP(method="DELETE", path = "huddles/{huddleId}/members", hasBody = true)
    Observable<UsersResponse> deleteMember(@Path("huddleId") String huddleId, @Header("x-access-token") String accessToken, @Header("Content-Type") String contentType, @Header("Accept") String accept, @Body List<String> members);

}
