/*
 * Decoder that adds no behaviour of its own: both construction and decode pass straight to Spring
 * Cloud's ResponseEntityDecoder, which wraps the given delegate decoder.
 */
package com.cytetor.feign.encoder;

import feign.FeignException;
import feign.Response;
import feign.codec.Decoder;

import java.io.IOException;
import java.lang.reflect.Type;

import org.springframework.cloud.openfeign.support.ResponseEntityDecoder;

/**
 * 
 * Feign Returns a Decoder of type for a ResponseEntity return type
 *
 * 
 */
public class HelpFeignInvocationDecoder extends ResponseEntityDecoder{

	public HelpFeignInvocationDecoder(Decoder decoder) {
		super(decoder);
	}

	@Override
	public Object decode(final Response response, Type type)
			throws IOException, FeignException {
		return super.decode(response, type);
	}

}
