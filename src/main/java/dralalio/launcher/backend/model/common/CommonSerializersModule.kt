/*
 * Registers each request and response subclass under its WebSocketRequest or WebSocketResponse
 * base, so a serialization format built with this module can encode and decode them
 * polymorphically.
 */
package dralalio.launcher.backend.model.common

import kotlinx.serialization.modules.SerializersModule
import kotlinx.serialization.modules.polymorphic

val serializersModule = SerializersModule {
    // Any subclass left out of these blocks cannot be encoded or decoded through its base type,
    // and kotlinx.serialization throws on it.
    polymorphic(WebSocketRequest::class) {
        subclass(GetAllPostIdsRequest::class, GetAllPostIdsRequest.serializer())
        subclass(GetPostByIdRequest::class, GetPostByIdRequest.serializer())
        subclass(VoteRequest::class, VoteRequest.serializer())
        subclass(GetVotesForPostRequest::class, GetVotesForPostRequest.serializer())
    }

    polymorphic(WebSocketResponse::class) {
        subclass(GetAllPostIdsResponse::class, GetAllPostIdsResponse.serializer())
        subclass(GetPostByIdResponse::class, GetPostByIdResponse.serializer())
        subclass(VoteResponse::class, VoteResponse.serializer())
        subclass(GetVotesForPostResponse::class, GetVotesForPostResponse.serializer())
    }
}
