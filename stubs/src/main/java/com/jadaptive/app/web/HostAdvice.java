/* Host stand-in: answers a thrown Redirect with a 302, and a ResponseEntity returned as a body with its status. */
package com.jadaptive.app.web;

import com.jadaptive.api.ui.Redirect;

import java.io.IOException;

import javax.servlet.http.HttpServletResponse;

import org.springframework.core.MethodParameter;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.http.converter.HttpMessageConverter;
import org.springframework.http.server.ServerHttpRequest;
import org.springframework.http.server.ServerHttpResponse;
import org.springframework.web.bind.annotation.ControllerAdvice;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.servlet.mvc.method.annotation.ResponseBodyAdvice;

@ControllerAdvice
public class HostAdvice implements ResponseBodyAdvice<Object> {

	@ExceptionHandler(Redirect.class)
	public void redirect(Redirect redirect, HttpServletResponse response) throws IOException {
		response.sendRedirect(redirect.getUri());
	}

	@Override
	public boolean supports(MethodParameter returnType, Class<? extends HttpMessageConverter<?>> converterType) {
		return true;
	}

	@Override
	public Object beforeBodyWrite(Object body, MethodParameter returnType, MediaType selectedContentType,
			Class<? extends HttpMessageConverter<?>> selectedConverterType, ServerHttpRequest request, ServerHttpResponse response) {
		if (body instanceof ResponseEntity<?> entity) {
			response.setStatusCode(entity.getStatusCode());
			response.getHeaders().putAll(entity.getHeaders());
			return entity.getBody();
		}
		return body;
	}
}
