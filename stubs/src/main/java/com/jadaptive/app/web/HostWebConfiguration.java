/* Host stand-in: the host's MVC configuration, added to the plugin's web context. */
package com.jadaptive.app.web;

import com.jadaptive.api.permissions.AuthenticatedContext;
import com.jadaptive.api.product.ProductLogoSource;
import com.jadaptive.api.product.ProductService;
import com.jadaptive.api.session.Session;
import com.jadaptive.api.ui.Page;
import com.jadaptive.api.ui.PageCache;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;
import org.springframework.web.method.HandlerMethod;
import org.springframework.web.servlet.HandlerInterceptor;
import org.springframework.web.servlet.config.annotation.EnableWebMvc;
import org.springframework.web.servlet.config.annotation.InterceptorRegistry;
import org.springframework.web.servlet.config.annotation.ResourceHandlerRegistry;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;

@Configuration
@EnableWebMvc
@Import({ HostAdvice.class, Pages.class, PageController.class, WizardController.class, ObjectCatalog.class, TableController.class,
		ObjectApiController.class, OAuth2Controller.class })
public class HostWebConfiguration implements WebMvcConfigurer {

	@Override
	public void addResourceHandlers(ResourceHandlerRegistry registry) {
		registry.addResourceHandler("/app/content/**").addResourceLocations("classpath:/app/content/");
	}

	/**
	 * Handlers marked @AuthenticatedContext need a signed-in session; the only tenant is the system
	 * one, so they run in it.
	 */
	@Override
	public void addInterceptors(InterceptorRegistry registry) {
		registry.addInterceptor(new HandlerInterceptor() {
			@Override
			public boolean preHandle(HttpServletRequest request, HttpServletResponse response, Object handler) throws Exception {
				if (handler instanceof HandlerMethod method && method.hasMethodAnnotation(AuthenticatedContext.class)
						&& Session.of(request.getSession(false)) == null) {
					response.sendError(HttpServletResponse.SC_UNAUTHORIZED);
					return false;
				}
				return true;
			}
		});
	}

	@Bean
	public ProductService productService(ProductLogoSource logoSource) {
		return logoSource::getLogoResource;
	}

	@Bean
	public PageCache pageCache(ApplicationContext context) {
		return new PageCache() {
			@Override
			public <T extends Page> T resolvePage(Class<T> type) {
				return context.getBean(type);
			}
		};
	}
}
