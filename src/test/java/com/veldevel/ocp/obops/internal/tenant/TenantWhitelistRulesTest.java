package com.veldevel.ocp.obops.internal.tenant;

import static org.assertj.core.api.Assertions.assertThat;
import static org.mockito.ArgumentMatchers.anyList;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.veldevel.ocp.obops.internal.tenant.util.ObWhitelistUtils;
import com.veldevel.ocp.obops.tenant.TenantDaoManager;
import com.veldevel.ocp.obsdk.accessor.ObAccessor;
import com.veldevel.ocp.obsdk.accessor.VariableAccessor;
import com.veldevel.ocp.obsdk.accessor.variable.model.ObTenantVariable;
import com.veldevel.ocp.obsdk.accessor.variable.model.SetVariableInput;
import com.veldevel.ocp.service.ob.obsdk.factory.ObAccessorFactory;

import java.util.List;
import java.util.Optional;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.mockito.InjectMocks;
import org.mockito.Mock;
import org.mockito.junit.jupiter.MockitoExtension;
import org.mockito.junit.jupiter.MockitoSettings;
import org.mockito.quality.Strictness;

/**
 * The real whitelist (ob_tcp_invited_nodes) is the user whitelist combined with the default one.
 */
@ExtendWith(MockitoExtension.class)
@MockitoSettings(strictness = Strictness.LENIENT)
class TenantWhitelistRulesTest {

    @Mock
    private TenantDaoManager tenantDaoManager;
    @Mock
    private ObAccessorFactory obAccessorFactory;
    @Mock
    private ObWhitelistGroupManager groupManager;
    @Mock
    private TenantOperationProperties properties;
    @InjectMocks
    private TenantWhitelistServiceImpl service;

    private final VariableAccessor variables = mock(VariableAccessor.class);

    @BeforeEach
    void setUp() {
        ObAccessor accessor = mock(ObAccessor.class);
        when(accessor.variable()).thenReturn(variables);
        // Only tenant id 1 is stubbed, so every test works on that id.
        when(obAccessorFactory.createObAccessor(1L)).thenReturn(accessor);
        when(groupManager.getDefaultWhitelist()).thenReturn("127.0.0.1,10.0.0.9");
        // Attaching the default whitelist is on for every test except the one that turns it off.
        when(properties.isAttachDefaultWhitelist()).thenReturn(true);
    }

    @Test
    void combineAndSubtractKeepOrderWithoutDuplicates() {
        // combine trims entries, drops empty ones and keeps the first occurrence in order: " a, b
        // ," plus "b,c" gives a,b,c.
        assertThat(ObWhitelistUtils.combine(" a, b ,", "b,c")).isEqualTo("a,b,c");
        // A null side counts as empty.
        assertThat(ObWhitelistUtils.combine(null, "%")).isEqualTo("%");
        assertThat(ObWhitelistUtils.combine("", null)).isEmpty();
        // Entries of the second list are removed, and "x", which is absent, changes nothing.
        assertThat(ObWhitelistUtils.subtract("a,127.0.0.1,b", "127.0.0.1,x")).isEqualTo("a,b");
    }

    @Test
    void modifySetsUserPlusDefaultAndStoresUserPart() {
        service.modifyWhitelist(1L, "192.168.1.%,127.0.0.1");

        verify(variables).setVariables(List.of(SetVariableInput.builder().name("ob_tcp_invited_nodes")
                .value("192.168.1.%,127.0.0.1,10.0.0.9").type(SetVariableInput.ValueType.STRING).build()));
        // Only the user part is stored, not the combined value.
        verify(groupManager).createOrUpdateTenantWhitelist(1L, "192.168.1.%,127.0.0.1");
    }

    @Test
    void modifyWithoutDefaultSetsUserPartOnly() {
        when(properties.isAttachDefaultWhitelist()).thenReturn(false);

        service.modifyWhitelist(1L, "192.168.1.%");

        verify(variables).setVariables(List.of(SetVariableInput.builder().name("ob_tcp_invited_nodes")
                .value("192.168.1.%").type(SetVariableInput.ValueType.STRING).build()));
        // With attaching off, the default whitelist is never fetched.
        verify(groupManager, never()).getDefaultWhitelist();
    }

    @Test
    void userWhitelistIsStoredOneElseRealMinusDefault() {
        // A stored user whitelist is returned directly, without reading the variable from ob.
        when(groupManager.getTenantWhitelist(1L)).thenReturn(Optional.of("a"));
        assertThat(service.getWhitelist(1L)).contains("a");
        verify(variables, never()).showVariables(anyList());

        when(groupManager.getTenantWhitelist(1L)).thenReturn(Optional.empty());
        when(variables.showVariables(List.of("ob_tcp_invited_nodes")))
                .thenReturn(List.of(new ObTenantVariable("ob_tcp_invited_nodes", "10.0.0.9,%,127.0.0.1")));
        assertThat(service.getWhitelist(1L)).contains("%");
    }
}
