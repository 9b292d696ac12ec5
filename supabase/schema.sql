-- Parity: the project's database (tables, row-level security, triggers, realtime, RPC functions).
-- Expects the Supabase platform part: roles anon/authenticated, auth.users, auth.uid(),
-- publication supabase_realtime, default grants on schema public.

-- ─── Tables ──────────────────────────────────────────────────────────────────

create table public.users (
  id uuid primary key references auth.users (id) on delete cascade,
  email text not null,
  display_name text not null,
  pay_frequency text not null default 'MONTHLY'
    check (pay_frequency in ('WEEKLY', 'BIWEEKLY', 'SEMI_MONTHLY', 'MONTHLY')),
  next_pay_date date,
  created_at timestamptz not null default now()
);

-- Invite codes: 8 characters, upper case, no look-alikes (0/O, 1/I); the app upper-cases input.
create function public.new_invite_code() returns text
language plpgsql volatile security definer set search_path = public
as $$
declare
  alphabet constant text := 'ABCDEFGHJKLMNPQRSTUVWXYZ23456789';
  b bytea;
  code text;
begin
  loop
    b := uuid_send(gen_random_uuid());
    code := '';
    for i in 8..15 loop
      code := code || substr(alphabet, get_byte(b, i) % 32 + 1, 1);
    end loop;
    exit when not exists (select 1 from households where invite_code = code);
  end loop;
  return code;
end
$$;

create table public.households (
  id uuid primary key default gen_random_uuid(),
  name text not null,
  invite_code text not null unique default public.new_invite_code()
    check (invite_code = upper(invite_code)),
  created_by uuid not null default auth.uid() references public.users (id),
  week_start int not null default 0 check (week_start in (0, 1)),
  created_at timestamptz not null default now()
);

-- user_id must reference public.users for the embed users!user_id(display_name).
-- No trigger adds the creator: the app inserts that row itself.
create table public.household_members (
  household_id uuid not null references public.households (id) on delete cascade,
  user_id uuid not null references public.users (id) on delete cascade,
  primary key (household_id, user_id)
);
create index on public.household_members (user_id);

create table public.category_groups (
  id uuid primary key default gen_random_uuid(),
  household_id uuid not null references public.households (id) on delete cascade,
  name text not null,
  sort_order int not null default 0,
  created_at timestamptz not null default now()
);

create table public.categories (
  id uuid primary key default gen_random_uuid(),
  household_id uuid not null references public.households (id) on delete cascade,
  name text not null,
  type text not null check (type in ('COMMON', 'COMMON_PROJECT', 'PERSONAL_PROJECT')),
  monthly_budget numeric not null default 0,
  group_id uuid references public.category_groups (id) on delete set null,
  due_day int check (due_day between 1 and 31),
  created_at timestamptz not null default now()
);
create index on public.categories (household_id);

-- share_percent is a fraction (0..1). The PK is the conflict target of the app's upsert.
create table public.category_splits (
  category_id uuid not null references public.categories (id) on delete cascade,
  user_id uuid not null references public.users (id) on delete cascade,
  share_percent numeric not null check (share_percent between 0 and 1),
  primary key (category_id, user_id)
);

-- Looked up and deleted by category_id alone.
create table public.common_category_goals (
  id uuid primary key default gen_random_uuid(),
  household_id uuid not null references public.households (id) on delete cascade,
  category_id uuid not null unique references public.categories (id) on delete cascade,
  target_amount numeric not null,
  due_day int not null check (due_day between 1 and 31),
  created_at timestamptz not null default now()
);

create table public.common_budget_allocations (
  id uuid primary key default gen_random_uuid(),
  user_id uuid not null default auth.uid() references public.users (id) on delete cascade,
  month text not null check (month ~ '^\d{4}-\d{2}$'),
  amount numeric not null,
  created_at timestamptz not null default now(),
  unique (user_id, month)
);

create table public.common_payees (
  id uuid primary key default gen_random_uuid(),
  household_id uuid not null references public.households (id) on delete cascade,
  name text not null,
  last_category_id uuid references public.categories (id) on delete set null,
  created_at timestamptz not null default now()
);

create table public.projects (
  id uuid primary key default gen_random_uuid(),
  household_id uuid not null references public.households (id) on delete cascade,
  category_id uuid not null references public.categories (id) on delete cascade,
  name text not null,
  target_amount numeric not null,
  target_date timestamptz,
  created_at timestamptz not null default now()
);

create table public.project_contributions (
  id uuid primary key default gen_random_uuid(),
  project_id uuid not null references public.projects (id) on delete cascade,
  user_id uuid not null default auth.uid() references public.users (id) on delete cascade,
  amount numeric not null,
  date timestamptz not null,
  created_at timestamptz not null default now()
);
create index on public.project_contributions (project_id);

create table public.project_checklist_items (
  id uuid primary key default gen_random_uuid(),
  project_id uuid not null references public.projects (id) on delete cascade,
  label text not null,
  done boolean not null default false,
  due_date date
);

create table public.personal_category_groups (
  id uuid primary key default gen_random_uuid(),
  user_id uuid not null default auth.uid() references public.users (id) on delete cascade,
  name text not null,
  sort_order int not null default 0,
  created_at timestamptz not null default now()
);

create table public.personal_categories (
  id uuid primary key default gen_random_uuid(),
  user_id uuid not null default auth.uid() references public.users (id) on delete cascade,
  name text not null,
  group_id uuid references public.personal_category_groups (id) on delete set null,
  created_at timestamptz not null default now()
);

create table public.personal_payees (
  id uuid primary key default gen_random_uuid(),
  user_id uuid not null default auth.uid() references public.users (id) on delete cascade,
  name text not null,
  last_category_id uuid references public.personal_categories (id) on delete set null,
  created_at timestamptz not null default now()
);

-- balance is the current balance: transactions move it (trigger below), as do the RPCs.
create table public.bank_accounts (
  id uuid primary key default gen_random_uuid(),
  user_id uuid not null default auth.uid() references public.users (id) on delete cascade,
  name text not null,
  balance numeric not null default 0,
  type text not null default 'CHEQUE' check (type in ('CHEQUE', 'EPARGNE', 'PLACEMENT', 'CARTE_CREDIT')),
  funding_category_id uuid references public.personal_categories (id) on delete set null,
  blocked boolean not null default false,
  created_at timestamptz not null default now()
);

-- common_category_id has no ON DELETE action: reassign_and_delete_category moves rows first.
create table public.transactions (
  id uuid primary key default gen_random_uuid(),
  user_id uuid not null default auth.uid() references public.users (id) on delete cascade,
  account_id uuid not null references public.bank_accounts (id) on delete cascade,
  type text not null check (type in ('EXPENSE', 'INCOME')),
  amount numeric not null check (amount > 0),
  personal_category_id uuid references public.personal_categories (id) on delete set null,
  common_category_id uuid references public.categories (id),
  date timestamptz not null,
  description text,
  personal_payee_id uuid references public.personal_payees (id) on delete set null,
  common_payee_id uuid references public.common_payees (id) on delete set null,
  clearance text not null default 'UNCLEARED' check (clearance in ('UNCLEARED', 'CLEARED', 'RECONCILED')),
  created_at timestamptz not null default now()
);
create index on public.transactions (user_id);
create index on public.transactions (account_id);
create index on public.transactions (common_category_id);

-- No amount >= 0 check: funding legs may take a month below zero.
create table public.allocations (
  id uuid primary key default gen_random_uuid(),
  user_id uuid not null default auth.uid() references public.users (id) on delete cascade,
  personal_category_id uuid not null references public.personal_categories (id) on delete cascade,
  month text not null check (month ~ '^\d{4}-\d{2}$'),
  amount numeric not null,
  created_at timestamptz not null default now(),
  unique (user_id, personal_category_id, month)
);

create table public.category_goals (
  id uuid primary key default gen_random_uuid(),
  user_id uuid not null default auth.uid() references public.users (id) on delete cascade,
  personal_category_id uuid not null references public.personal_categories (id) on delete cascade,
  type text not null check (type in ('MONTHLY', 'BALANCE', 'TARGET_BY_DATE')),
  target_amount numeric not null,
  due_day int check (due_day between 1 and 31),
  target_date timestamptz,
  recurrence_months int,
  created_at timestamptz not null default now(),
  unique (user_id, personal_category_id)
);

create table public.installment_plans (
  id uuid primary key default gen_random_uuid(),
  user_id uuid not null default auth.uid() references public.users (id) on delete cascade,
  personal_category_id uuid not null references public.personal_categories (id) on delete cascade,
  monthly_amount numeric not null,
  term_months int not null,
  due_day int check (due_day between 1 and 31),
  created_at timestamptz not null default now()
);

create table public.card_payments (
  id uuid primary key default gen_random_uuid(),
  user_id uuid not null default auth.uid() references public.users (id) on delete cascade,
  source_account_id uuid not null references public.bank_accounts (id) on delete cascade,
  card_account_id uuid not null references public.bank_accounts (id) on delete cascade,
  amount numeric not null,
  paid_at timestamptz not null default now()
);

create table public.account_reconciliations (
  id uuid primary key default gen_random_uuid(),
  user_id uuid not null default auth.uid() references public.users (id) on delete cascade,
  account_id uuid not null references public.bank_accounts (id) on delete cascade,
  previous_balance numeric not null,
  real_balance numeric not null,
  adjustment numeric not null,
  contribution numeric not null default 0,
  reconciled_at timestamptz not null default now()
);

create table public.recurring_rules (
  id uuid primary key default gen_random_uuid(),
  user_id uuid not null default auth.uid() references public.users (id) on delete cascade,
  household_id uuid references public.households (id) on delete cascade,
  kind text not null,
  scope text not null default 'personal' check (scope in ('personal', 'common')),
  label text,
  amount numeric,
  is_variable boolean not null default false,
  frequency text not null check (frequency in ('WEEKLY', 'BIWEEKLY', 'SEMI_MONTHLY', 'MONTHLY', 'EVERY_N_MONTHS')),
  interval_months int,
  anchor_date date not null,
  active boolean not null default true,
  account_id uuid references public.bank_accounts (id) on delete set null,
  counterpart_account_id uuid references public.bank_accounts (id) on delete set null,
  created_at timestamptz not null default now(),
  check (scope = 'personal' or household_id is not null)
);

-- A row means that rule's payment on due_date is already dealt with.
create table public.recurring_occurrences (
  id uuid primary key default gen_random_uuid(),
  recurring_id uuid not null references public.recurring_rules (id) on delete cascade,
  due_date date not null,
  created_at timestamptz not null default now(),
  unique (recurring_id, due_date)
);

-- household_id null = personal event, otherwise shared with the household.
create table public.calendar_events (
  id uuid primary key default gen_random_uuid(),
  user_id uuid default auth.uid() references public.users (id) on delete cascade,
  household_id uuid references public.households (id) on delete cascade,
  title text not null,
  event_date date not null,
  event_time time,
  recurrence text not null default 'NONE' check (recurrence in ('NONE', 'WEEKLY', 'MONTHLY', 'YEARLY', 'CUSTOM')),
  recur_interval int,
  recur_unit text check (recur_unit in ('DAY', 'WEEK', 'MONTH', 'YEAR')),
  created_at timestamptz not null default now(),
  check (user_id is not null or household_id is not null)
);

create table public.household_tasks (
  id uuid primary key default gen_random_uuid(),
  household_id uuid not null references public.households (id) on delete cascade,
  name text not null,
  duration_minutes int not null check (duration_minutes >= 1),
  cadence_unit text not null check (cadence_unit in ('week', 'month', 'year')),
  cadence_every int not null check (cadence_every >= 1),
  window_kind text not null check (window_kind in ('day', 'week', 'period')),
  pinned_weekday int check (pinned_weekday between 0 and 6),
  owner_id uuid references public.users (id) on delete set null,
  anchor_date date not null,
  is_active boolean not null default true,
  created_at timestamptz not null default now()
);
create index on public.household_tasks (household_id);

-- The PK makes a repeated tick fail with 23505, which TaskController.complete treats as done.
create table public.household_task_completions (
  task_id uuid not null references public.household_tasks (id) on delete cascade,
  window_start date not null,
  done_by uuid not null default auth.uid() references public.users (id) on delete cascade,
  done_at timestamptz not null default now(),
  minutes_snapshot int not null,
  primary key (task_id, window_start)
);

create table public.household_task_placements (
  task_id uuid not null references public.household_tasks (id) on delete cascade,
  window_start date not null,
  placed_week date not null,
  primary key (task_id, window_start)
);

create table public.trackers (
  id uuid primary key default gen_random_uuid(),
  user_id uuid not null default auth.uid() references public.users (id) on delete cascade,
  name text not null,
  kind text not null check (kind in ('CHECK', 'EVENT', 'MEASURE')),
  is_active boolean not null default true,
  sort_order int not null default 0,
  emoji text,
  sched_days jsonb,
  sched_mode text check (sched_mode in ('SLOTS', 'COUNT', 'INTERVAL')),
  times jsonb,
  count_target int,
  interval_hours int,
  scale_max int,
  unit text,
  decimals int,
  created_at timestamptz not null default now()
);

create table public.tracker_entries (
  id uuid primary key default gen_random_uuid(),
  tracker_id uuid not null references public.trackers (id) on delete cascade,
  user_id uuid not null default auth.uid() references public.users (id) on delete cascade,
  at timestamptz not null,
  slot timestamptz,
  level int,
  value numeric,
  note text
);
create index on public.tracker_entries (tracker_id, at);

-- ─── Membership helpers (definer: policies must not query household_members under RLS) ─

create function public.is_household_member(hid uuid) returns boolean
language sql stable security definer set search_path = public
as $$
  select exists (select 1 from household_members where household_id = hid and user_id = auth.uid())
$$;

create function public.shares_household_with(other uuid) returns boolean
language sql stable security definer set search_path = public
as $$
  select exists (
    select 1 from household_members a join household_members b using (household_id)
    where a.user_id = auth.uid() and b.user_id = other
  )
$$;

-- ─── Row-level security ──────────────────────────────────────────────────────

do $$
declare t text;
begin
  foreach t in array array[
    'users', 'households', 'household_members', 'category_groups', 'categories',
    'category_splits', 'common_category_goals', 'common_budget_allocations', 'common_payees',
    'projects', 'project_contributions', 'project_checklist_items', 'personal_category_groups',
    'personal_categories', 'personal_payees', 'bank_accounts', 'transactions', 'allocations',
    'category_goals', 'installment_plans', 'card_payments', 'account_reconciliations',
    'recurring_rules', 'recurring_occurrences', 'calendar_events', 'household_tasks',
    'household_task_completions', 'household_task_placements', 'trackers', 'tracker_entries']
  loop
    execute format('alter table public.%I enable row level security', t);
  end loop;
end
$$;

-- users: own row, and co-members' rows (display names in the members embed).
create policy users_select on public.users for select to authenticated
  using (id = auth.uid() or public.shares_household_with(id));
create policy users_update on public.users for update to authenticated
  using (id = auth.uid()) with check (id = auth.uid());

-- households: the creator reads the row back right after inserting it, before the membership row exists.
create policy households_select on public.households for select to authenticated
  using (created_by = auth.uid() or public.is_household_member(id));
create policy households_insert on public.households for insert to authenticated
  with check (created_by = auth.uid());

-- household_members: the creator adds themself; everyone else joins through join_household_by_invite.
create policy household_members_select on public.household_members for select to authenticated
  using (public.is_household_member(household_id));
create policy household_members_insert on public.household_members for insert to authenticated
  with check (
    user_id = auth.uid()
    and exists (select 1 from public.households h where h.id = household_id and h.created_by = auth.uid())
  );

-- Household-owned rows: any member.
create policy members_all on public.category_groups for all to authenticated
  using (public.is_household_member(household_id)) with check (public.is_household_member(household_id));
create policy members_all on public.categories for all to authenticated
  using (public.is_household_member(household_id)) with check (public.is_household_member(household_id));
create policy members_all on public.common_category_goals for all to authenticated
  using (public.is_household_member(household_id)) with check (public.is_household_member(household_id));
create policy members_all on public.projects for all to authenticated
  using (public.is_household_member(household_id)) with check (public.is_household_member(household_id));
create policy members_all on public.household_tasks for all to authenticated
  using (public.is_household_member(household_id)) with check (public.is_household_member(household_id));
create policy members_select on public.common_payees for select to authenticated
  using (public.is_household_member(household_id));
create policy members_update on public.common_payees for update to authenticated
  using (public.is_household_member(household_id)) with check (public.is_household_member(household_id));

-- Splits go with their category (upsert needs insert and update).
create policy members_all on public.category_splits for all to authenticated
  using (exists (select 1 from public.categories c where c.id = category_id and public.is_household_member(c.household_id)))
  with check (exists (select 1 from public.categories c where c.id = category_id and public.is_household_member(c.household_id)));

-- Contributions: every member's are read (project totals); each writes only their own.
create policy contributions_select on public.project_contributions for select to authenticated
  using (exists (select 1 from public.projects p where p.id = project_id and public.is_household_member(p.household_id)));
create policy contributions_insert on public.project_contributions for insert to authenticated
  with check (
    user_id = auth.uid()
    and exists (select 1 from public.projects p where p.id = project_id and public.is_household_member(p.household_id))
  );
create policy contributions_update on public.project_contributions for update to authenticated
  using (user_id = auth.uid()) with check (user_id = auth.uid());
create policy contributions_delete on public.project_contributions for delete to authenticated
  using (user_id = auth.uid());

create policy checklist_select on public.project_checklist_items for select to authenticated
  using (exists (select 1 from public.projects p where p.id = project_id and public.is_household_member(p.household_id)));

-- User-owned rows.
create policy own_all on public.personal_category_groups for all to authenticated
  using (user_id = auth.uid()) with check (user_id = auth.uid());
create policy own_all on public.personal_categories for all to authenticated
  using (user_id = auth.uid()) with check (user_id = auth.uid());
create policy own_all on public.bank_accounts for all to authenticated
  using (user_id = auth.uid()) with check (user_id = auth.uid());
create policy own_all on public.allocations for all to authenticated
  using (user_id = auth.uid()) with check (user_id = auth.uid());
create policy own_all on public.common_budget_allocations for all to authenticated
  using (user_id = auth.uid()) with check (user_id = auth.uid());
create policy own_all on public.category_goals for all to authenticated
  using (user_id = auth.uid()) with check (user_id = auth.uid());
create policy own_all on public.installment_plans for all to authenticated
  using (user_id = auth.uid()) with check (user_id = auth.uid());
create policy own_all on public.trackers for all to authenticated
  using (user_id = auth.uid()) with check (user_id = auth.uid());
create policy own_all on public.tracker_entries for all to authenticated
  using (user_id = auth.uid())
  with check (user_id = auth.uid() and exists (select 1 from public.trackers t where t.id = tracker_id and t.user_id = auth.uid()));
create policy own_select on public.personal_payees for select to authenticated
  using (user_id = auth.uid());
create policy own_update on public.personal_payees for update to authenticated
  using (user_id = auth.uid()) with check (user_id = auth.uid());
-- Written only by the RPCs.
create policy own_select on public.card_payments for select to authenticated
  using (user_id = auth.uid());
create policy own_select on public.account_reconciliations for select to authenticated
  using (user_id = auth.uid());

-- transactions: own rows, plus household members' rows in a common category of a shared household.
create policy transactions_select on public.transactions for select to authenticated
  using (
    user_id = auth.uid()
    or exists (select 1 from public.categories c
               where c.id = common_category_id and public.is_household_member(c.household_id))
  );
create policy transactions_insert on public.transactions for insert to authenticated
  with check (
    user_id = auth.uid()
    and exists (select 1 from public.bank_accounts a where a.id = account_id and a.user_id = auth.uid())
    and (personal_category_id is null
         or exists (select 1 from public.personal_categories p where p.id = personal_category_id and p.user_id = auth.uid()))
    and (common_category_id is null
         or exists (select 1 from public.categories c where c.id = common_category_id and public.is_household_member(c.household_id)))
  );
create policy transactions_update on public.transactions for update to authenticated
  using (user_id = auth.uid())
  with check (
    user_id = auth.uid()
    and exists (select 1 from public.bank_accounts a where a.id = account_id and a.user_id = auth.uid())
    and (personal_category_id is null
         or exists (select 1 from public.personal_categories p where p.id = personal_category_id and p.user_id = auth.uid()))
    and (common_category_id is null
         or exists (select 1 from public.categories c where c.id = common_category_id and public.is_household_member(c.household_id)))
  );
create policy transactions_delete on public.transactions for delete to authenticated
  using (user_id = auth.uid());

-- Read-only for the app.
create policy rules_select on public.recurring_rules for select to authenticated
  using (user_id = auth.uid() or (scope = 'common' and public.is_household_member(household_id)));
create policy occurrences_select on public.recurring_occurrences for select to authenticated
  using (exists (select 1 from public.recurring_rules r where r.id = recurring_id));
create policy events_select on public.calendar_events for select to authenticated
  using (user_id = auth.uid() or public.is_household_member(household_id));

-- Task ticks: anyone in the household may untick anyone's tick.
create policy completions_select on public.household_task_completions for select to authenticated
  using (exists (select 1 from public.household_tasks t where t.id = task_id and public.is_household_member(t.household_id)));
create policy completions_insert on public.household_task_completions for insert to authenticated
  with check (
    done_by = auth.uid()
    and exists (select 1 from public.household_tasks t where t.id = task_id and public.is_household_member(t.household_id))
  );
create policy completions_delete on public.household_task_completions for delete to authenticated
  using (exists (select 1 from public.household_tasks t where t.id = task_id and public.is_household_member(t.household_id)));
create policy placements_select on public.household_task_placements for select to authenticated
  using (exists (select 1 from public.household_tasks t where t.id = task_id and public.is_household_member(t.household_id)));

-- ─── Triggers ────────────────────────────────────────────────────────────────

-- The app reads public.users right after sign-up.
create function public.handle_new_user() returns trigger
language plpgsql security definer set search_path = public
as $$
begin
  insert into public.users (id, email, display_name)
  values (new.id, new.email,
          coalesce(nullif(btrim(new.raw_user_meta_data ->> 'display_name'), ''), split_part(new.email, '@', 1)));
  return new;
end
$$;

create trigger on_auth_user_created
  after insert on auth.users
  for each row execute function public.handle_new_user();

-- The stored balance includes every transaction (the register walks back from it): INCOME adds, EXPENSE subtracts.
create function public.apply_transaction_balance() returns trigger
language plpgsql security definer set search_path = public
as $$
begin
  if tg_op = 'UPDATE'
     and (new.account_id, new.type, new.amount) is not distinct from (old.account_id, old.type, old.amount) then
    return null;
  end if;
  if tg_op in ('UPDATE', 'DELETE') then
    update bank_accounts
       set balance = balance - case when old.type = 'INCOME' then old.amount else -old.amount end
     where id = old.account_id;
  end if;
  if tg_op in ('INSERT', 'UPDATE') then
    update bank_accounts
       set balance = balance + case when new.type = 'INCOME' then new.amount else -new.amount end
     where id = new.account_id;
  end if;
  return null;
end
$$;

create trigger transactions_apply_balance
  after insert or update or delete on public.transactions
  for each row execute function public.apply_transaction_balance();

-- ─── Realtime ────────────────────────────────────────────────────────────────

alter table public.transactions replica identity full;
alter publication supabase_realtime add table public.transactions;

-- ─── RPC functions ───────────────────────────────────────────────────────────

-- Called with the code upper-cased; decoded as a list of households. Joining twice is harmless.
create function public.join_household_by_invite(p_invite_code text)
returns setof public.households
language plpgsql security definer set search_path = public
as $$
declare
  h households;
begin
  if auth.uid() is null then
    raise exception 'Non authentifié';
  end if;
  select * into h from households where invite_code = upper(btrim(p_invite_code));
  if not found then
    raise exception 'Code d''invitation invalide : aucun foyer ne correspond';
  end if;
  insert into household_members (household_id, user_id) values (h.id, auth.uid())
  on conflict do nothing;
  return next h;
end
$$;

-- Sets the account to the real balance and records the gap (a placement's balance comes from here).
create function public.reconcile_account(p_account_id uuid, p_real_balance numeric, p_contribution numeric)
returns setof public.account_reconciliations
language plpgsql security definer set search_path = public
as $$
declare
  prev numeric;
begin
  select balance into prev from bank_accounts
   where id = p_account_id and user_id = auth.uid() for update;
  if not found then
    raise exception 'Compte introuvable';
  end if;
  if p_real_balance is null then
    raise exception 'Solde réel manquant';
  end if;
  update bank_accounts set balance = p_real_balance where id = p_account_id;
  return query
    insert into account_reconciliations (user_id, account_id, previous_balance, real_balance, adjustment, contribution)
    values (auth.uid(), p_account_id, prev, p_real_balance, p_real_balance - prev, coalesce(p_contribution, 0))
    returning *;
end
$$;

-- Register reconciliation: cleared balance = balance minus uncleared lines; the gap to the statement
-- is absorbed into the balance, CLEARED lines become RECONCILED. previous_balance is the cleared balance.
create function public.reconcile_account_lines(p_account_id uuid, p_statement_balance numeric, p_contribution numeric)
returns setof public.account_reconciliations
language plpgsql security definer set search_path = public
as $$
declare
  bal numeric;
  cleared numeric;
begin
  select balance into bal from bank_accounts
   where id = p_account_id and user_id = auth.uid() for update;
  if not found then
    raise exception 'Compte introuvable';
  end if;
  if p_statement_balance is null then
    raise exception 'Solde du relevé manquant';
  end if;
  select bal - coalesce(sum(case when type = 'INCOME' then amount else -amount end), 0) into cleared
    from transactions where account_id = p_account_id and clearance = 'UNCLEARED';
  update transactions set clearance = 'RECONCILED'
   where account_id = p_account_id and clearance = 'CLEARED';
  update bank_accounts set balance = balance + (p_statement_balance - cleared) where id = p_account_id;
  return query
    insert into account_reconciliations (user_id, account_id, previous_balance, real_balance, adjustment, contribution)
    values (auth.uid(), p_account_id, cleared, p_statement_balance, p_statement_balance - cleared, coalesce(p_contribution, 0))
    returning *;
end
$$;

-- Moves money from the source account to the card (card balances are negative while owed).
-- No transaction is written: the budget overview counts card payments separately.
create function public.pay_credit_card(p_source_account_id uuid, p_card_account_id uuid, p_amount numeric)
returns setof public.card_payments
language plpgsql security definer set search_path = public
as $$
begin
  if p_amount is null or p_amount <= 0 then
    raise exception 'Le montant doit être supérieur à zéro';
  end if;
  if p_source_account_id = p_card_account_id then
    raise exception 'Le compte source doit être différent de la carte';
  end if;
  perform 1 from bank_accounts where id = p_source_account_id and user_id = auth.uid() for update;
  if not found then
    raise exception 'Compte source introuvable';
  end if;
  perform 1 from bank_accounts
   where id = p_card_account_id and user_id = auth.uid() and type = 'CARTE_CREDIT' for update;
  if not found then
    raise exception 'Carte de crédit introuvable';
  end if;
  update bank_accounts set balance = balance - p_amount where id = p_source_account_id;
  update bank_accounts set balance = balance + p_amount where id = p_card_account_id;
  return query
    insert into card_payments (user_id, source_account_id, card_account_id, amount)
    values (auth.uid(), p_source_account_id, p_card_account_id, p_amount)
    returning *;
end
$$;

-- p_legs: [{"category_id": personal category, "month": "YYYY-MM", "delta": n}, ...], applied in one
-- transaction; a month that reaches 0 loses its row (zero is never stored). Runs as the caller (RLS).
create function public.apply_allocation_deltas(p_legs jsonb)
returns void
language plpgsql set search_path = public
as $$
declare
  leg jsonb;
  cat uuid;
  m text;
begin
  if auth.uid() is null then
    raise exception 'Non authentifié';
  end if;
  for leg in select value from jsonb_array_elements(coalesce(p_legs, '[]'::jsonb)) loop
    cat := (leg ->> 'category_id')::uuid;
    m := leg ->> 'month';
    if not exists (select 1 from personal_categories where id = cat and user_id = auth.uid()) then
      raise exception 'Catégorie personnelle introuvable';
    end if;
    insert into allocations (user_id, personal_category_id, month, amount)
    values (auth.uid(), cat, m, coalesce((leg ->> 'delta')::numeric, 0))
    on conflict (user_id, personal_category_id, month)
    do update set amount = allocations.amount + excluded.amount;
    delete from allocations
     where user_id = auth.uid() and personal_category_id = cat and month = m and amount = 0;
  end loop;
end
$$;

-- Common budget of the month += p_target_delta, then the (negative) source legs as above, atomically.
create function public.fund_common_budget(p_month text, p_target_delta numeric, p_legs jsonb)
returns void
language plpgsql set search_path = public
as $$
begin
  if auth.uid() is null then
    raise exception 'Non authentifié';
  end if;
  if p_target_delta is null or p_target_delta <= 0 then
    raise exception 'Le montant doit être supérieur à zéro';
  end if;
  insert into common_budget_allocations (user_id, month, amount)
  values (auth.uid(), p_month, p_target_delta)
  on conflict (user_id, month)
  do update set amount = common_budget_allocations.amount + excluded.amount;
  delete from common_budget_allocations where user_id = auth.uid() and month = p_month and amount = 0;
  perform public.apply_allocation_deltas(p_legs);
end
$$;

-- Moves every member's transactions (and payees' last category) to p_target, then deletes the
-- category (splits, goal and project cascade). p_target is left out when the category is unused.
create function public.reassign_and_delete_category(p_source uuid, p_target uuid default null)
returns void
language plpgsql security definer set search_path = public
as $$
declare
  hid uuid;
begin
  select household_id into hid from categories where id = p_source;
  if not found or not is_household_member(hid) then
    raise exception 'Catégorie introuvable';
  end if;
  if p_target is not null then
    if p_target = p_source then
      raise exception 'Impossible de réaffecter une catégorie à elle-même';
    end if;
    if not exists (select 1 from categories where id = p_target and household_id = hid) then
      raise exception 'Catégorie de remplacement introuvable dans ce foyer';
    end if;
    update transactions set common_category_id = p_target where common_category_id = p_source;
    update common_payees set last_category_id = p_target where last_category_id = p_source;
  elsif exists (select 1 from transactions where common_category_id = p_source) then
    raise exception 'Catégorie utilisée par des transactions : choisis une catégorie de remplacement';
  end if;
  delete from categories where id = p_source;
end
$$;
